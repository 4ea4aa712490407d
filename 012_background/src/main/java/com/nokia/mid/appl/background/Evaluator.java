/*
 * Works out, for one player and one dice roll, where that player's checkers may move. Board rows 0
 * to 23 are points holding {count, owner}. Row 25 is player one's bar and row 24 is player two's,
 * and rows 26 and 27 take borne-off checkers; player one moves toward point 0 and player two
 * toward point 23. evaluate picks the bar, bearing-off or ordinary case, then a doubles or
 * split-dice builder. That builder writes each destination into a 26x5 result indexed by source
 * row and move slot, with -1 meaning none. The code argument, decoded by dieFlags, moveCount,
 * firstSlot and secondSlot, says which dice remain and which slots to fill.
 */
package com.nokia.mid.appl.background;

final class Evaluator {

    /**
     * The private constructor keeps the class from being instantiated elsewhere; every member is
     * static.
     */
    private Evaluator() {
    }

    /**
     * Each side starts with 15 checkers (see initialBoard), so a count of 15 in row 26 is a full
     * set.
     */
    public static boolean isPlayerOneDone(byte[][] board) {
        return board[26][0] == 15;
    }

    public static boolean isPlayerTwoDone(byte[][] board) {
        return board[27][0] == 15;
    }

    /**
     * Returns a fresh 26x5 table of destinations; the input board is only read, never written, by
     * this method and its helpers.
     */
    public static byte[][] evaluate(byte[][] board, byte player, byte die1, byte die2, byte code) {
        // Only rows 0 to 25 can be sources (the points and both bars), so the off rows 26 and 27
        // need no row here.
        byte[][] out = new byte[26][5];
        boolean isDouble = (die1 == die2);

        // Filling with -1 is needed because 0 is a real destination, point 0.
        clearBoard(out);

        // Nema validnih poteza
        if (code == 4) {
            // The caller then receives the table with every entry still -1.
            return out;
        }

        // --- IGRAČ IMA BAR ---
        if (hasBar(board, player)) {
            // With doubles one die value drives a chain of steps from the bar; otherwise each die
            // is tried on its own.
            if (isDouble) {
                addBarMoves(out, board, player, die1, code);
            } else {
                addBarSplitMoves(out, board, player, die1, die2, code);
            }
        } 
        // --- Svi checkeri su unutra (home board / bear off) ---
        else if (allInHome(board, player)) {
            if (isDouble) {
                addSingleDieMoves(out, board, player, die1, code);
            } else {
                addSplitMoves(out, board, player, die1, die2, code);
            }
        } 
        // --- Standardna tabla ---
        else {
            if (isDouble) {
                addAllPointMoves(out, board, player, die1, code);
            } else {
                addAllPointSplitMoves(out, board, player, die1, die2, code);
            }
        }

        return out;
    }
    /**
     * Player one's home is points 0 to 5 and player two's is 18 to 23; the player is home when
     * none of its checkers sit on the other 18 points and its bar is empty.
     */
    private static boolean allInHome(byte[][] board, byte player) {
        boolean allInHome = true;

        if (player == 1) { // JEDNICA
            for (int i = 6; i < 24; i++) {
                if (board[i][1] == player && board[i][0] > 0) {
                    allInHome = false;
                    break;
                }
            }
            // The bar row is checked by count alone because each bar row belongs to a single
            // player.
            if (board[25][0] > 0) {
                allInHome = false;
            }
        } else {
            for (int i = 0; i < 18; i++) {
                if (board[i][1] == player && board[i][0] > 0) {
                    allInHome = false;
                    break;
                }
            }
            if (board[24][0] > 0) {
                allInHome = false;
            }
        }

        return allInHome;
    }

    // Moves past the board end land on slot 27 (player one) or 26 (player two)
    private static byte targetPoint(byte player, byte from, byte die) {
        // Example: player one on point 2 with die 5 gives 2 - 5 < 0, so 27; player two on point 20
        // with die 4 gives 24 > 23, so 26.
        byte point;

        if (player == 1) { // JEDNICA
            if (from - die < 0) {
                point = 27;
            } else {
                // From player one's bar (row 25) a checker enters at 24 - die, e.g. die 3 enters
                // on point 21.
                point = (byte) (from == 25 ? 24 - die : from - die);
            }
        } else {
            if (from == 24) {
                // Player two enters from row 24 at die - 1, e.g. die 3 enters on point 2.
                point = (byte) (die - 1);
            } else {
                if (from + die > 23) {
                    point = 26;
                } else {
                    point = (byte) (from + die);
                }
            }
        }

        return point;
    }

    /**
     * Checks whether a checker of player at from may travel die points: the landing point must be
     * empty, the player's own, or hold a single opposing checker. fromBar forces from to be the
     * player's own bar row, and bearingOff both allows off-board targets and adds the overshoot
     * rule.
     */
    private static boolean canMove(byte[][] board, byte player, byte from, byte die, boolean fromBar, boolean bearingOff) {
        boolean canMove = false;

        // Rows above 25 are off rows, so nothing moves from them.
        if (from > 25) {
            return false;
        }

        // bar case
        if (fromBar) {
            if ((player == 1 && from != 25) || (player == 2 && from != 24)) {
                return false;
            }
        }

        byte space = targetPoint(player, from, die);
        // Targets 26 and 27 are accepted only while bearing off.
        if (!bearingOff && space > 25) {
            return false;
        }

        // A lone checker of the other side may be hit, so a count of 1 suffices whatever the
        // owner.
        if (player == board[space][1] || board[space][1] == 0) {
            canMove = true;
        } else if (board[space][0] == 1) {
            canMove = true;
        }

        // skidanje iz doma
        if (bearingOff) {

            // JEDAN odlazi iz doma
            if (player == 1) {
                // Bearing off exactly from point p needs die p + 1, which gives from - die == -1;
                // a larger die overshoots and is allowed only when no own checker sits on a higher
                // home point. Example: from 2 with die 5 gives -3, so points 3 to 5 are scanned.
                if ((from - die) < -1) {
                    for (int i = from + 1; i < 6; i++) {
                        if (board[i][1] == player && board[i][0] > 0) {
                            canMove = false;
                            break;
                        }
                    }
                }
            } else {
                // For player two the exact bear-off gives from + die == 24, and an overshoot is
                // refused while own checkers remain on points from - 1 down to 18.
                if ((from + die) > 24) {
                    for (int i = from - 1; i > 17; i--) {
                        if (board[i][1] == player && board[i][0] > 0) {
                            canMove = false;
                            break;
                        }
                    }
                }
            }
        }

        return canMove;
    }

    private static void clearBoard(byte[][] cells) {
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                cells[i][j] = -1;
            }
        }
    }

    /**
     * Looks only at the count on the player's own bar row.
     */
    private static boolean hasBar(byte[][] board, byte player) {
        byte barPoint;
        return board[barPoint = (byte) (player == 1 ? 25 : 24)][0] > 0;
    }

    /**
     * Player one has 5 on point 5, 3 on 7, 5 on 12 and 2 on 23; player two has the mirror image, 2
     * on 0, 5 on 11, 3 on 16 and 5 on 18, so 15 each. Rows 24 to 27 start empty, and a new array
     * is built on every call.
     */
    public static byte[][] initialBoard() {
        byte[][] board = {
            {2, 2},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {5, 1},
            {0, 0},
            {3, 1},
            {0, 0},
            {0, 0},
            {0, 0},
            {5, 2},
            {5, 1},
            {0, 0},
            {0, 0},
            {0, 0},
            {3, 2},
            {0, 0},
            {5, 2},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0},
            {2, 1},
            {0, 0},
            {0, 0},
            {0, 0},
            {0, 0}
        };

        return board;
    }

    /**
     * Lists bear-off moves for a non-double roll once every checker is home. It first settles the
     * smallest usable die. If no checker sits at or beyond that die's exact point, it bears off
     * the furthest checker with it; otherwise it tries both dice on each checker from that point
     * outward.
     */
    private static void addSplitMoves(byte[][] out, byte[][] cells, byte player, byte die1, byte die2, byte code) {
        boolean hasBlocking = false;
        byte[] dieFlags = dieFlags(code);
        byte smallest;
        // If the smaller die is used up the other one is taken. Example: dice 2 and 5 with code 1
        // (only the second die left) gives smallest = 5.
        smallest = (byte) Math.min(die1, die2);
        if (smallest == die1 && dieFlags[0] == 0) {
            smallest = die2;
        } else if (smallest == die2 && dieFlags[1] == 0) {
            smallest = die1;
        }

        // Is there a checker on the point the smallest die bears off exactly, or further away?
        if (player == 1) {
            // Example: smallest 4 for player one scans points 3, 4 and 5.
            for (byte i = (byte) (smallest - 1); i < 6; i++) {
                if (cells[i][1] == player && cells[i][0] > 0) {
                    hasBlocking = true;
                    break;
                }
            }
        } else {
            for (byte i = (byte) (23 - smallest + 1); i > 17; i--) {
                if (cells[i][1] == player && cells[i][0] > 0) {
                    hasBlocking = true;
                    break;
                }
            }
        }

        if (!hasBlocking) {
            // Bear off the furthest remaining checker with the smallest die
            byte currentPoint;
            int directionIncrement;
            int maximum;
            if (player == 1) {
                // No checker is at or past the exact point, so the scan starts one point below it
                // and moves toward the edge; the first checker found is the furthest and the die
                // overshoots it. Example: smallest 4, checkers on 0 and 1 only: point 2 is empty,
                // 1 is found, and 1 - 4 < 0 sends it to 27.
                currentPoint = (byte) (smallest - 2);
                directionIncrement = -1;
                maximum = -1;
            } else {
                currentPoint = (byte) (23 - smallest + 2);
                directionIncrement = 1;
                maximum = 24;
            }

            while (currentPoint != maximum) {
                if (cells[currentPoint][1] == player && cells[currentPoint][0] > 0) {
                    byte target = targetPoint(player, currentPoint, smallest);

                    // Only one bear-off is recorded, in the slot of whichever die is smallest.
                    if (smallest == die1) {
                        out[currentPoint][firstSlot(code)] = target;
                        return;
                    }
                    out[currentPoint][secondSlot(code)] = target;
                    return;
                }

                currentPoint += directionIncrement;
            }
        } else {
            byte currentPoint;
            int directionIncrement;
            int maximum;
            byte slot;
            if (player == 1) {
                currentPoint = (byte) (smallest - 1);
                directionIncrement = 1;
                maximum = 6;
            } else {
                currentPoint = (byte) (23 - smallest + 1);
                directionIncrement = -1;
                maximum = 17;
            }

            while (currentPoint != maximum) {
                // The count restarts for every point, so it only tracks the two dice on this one
                // checker.
                byte bearOffCount = 0;

                if (cells[currentPoint][1] == player && cells[currentPoint][0] > 0) {
                    byte target;
                    // firstSlot gives a real column only for codes -1 and 2, the same codes for
                    // which dieFlags[0] is 1.
                    if (dieFlags[0] == 1 && canMove(cells, player, currentPoint, die1, false, true)) {
                        target = targetPoint(player, currentPoint, die1);
                        slot = firstSlot(code);
                        out[currentPoint][slot] = target;

                        if (target > 25) {
                            bearOffCount = 1;
                        }
                    }

                    if (dieFlags[1] == 1 && canMove(cells, player, currentPoint, die2, false, true)) {
                        target = targetPoint(player, currentPoint, die2);
                        slot = secondSlot(code);
                        out[currentPoint][slot] = target;

                        if (target > 25) {
                            bearOffCount++;
                        }
                    }

                    // When both dice would take this checker off, only the smaller die's entry is
                    // kept. Example: player one on point 2 with die1 5 and die2 3 and nothing on 3
                    // to 5: both targets are 27, so die1's slot is set back to -1.
                    if (bearOffCount == 2) {
                        slot = die1 > die2 ? firstSlot(code) : secondSlot(code);
                        out[currentPoint][slot] = -1;
                    }
                }
                currentPoint += directionIncrement;
            }
        }
    }

    /**
     * Bear-off listing for doubles once all checkers are home. Like addSplitMoves it first looks
     * for a checker at or beyond the die's exact point. If there is none, the furthest checker is
     * borne off and the method returns; otherwise every checker from that point outward gets a
     * single step.
     */
    private static void addSingleDieMoves(byte[][] out, byte[][] cells, byte player, byte die, byte code) {
        
        boolean hasBlocking = false;
        // All entries go in slotForIndex(moves - 1); e.g. code 0 gives 3 moves, index 2, slot 1.
        byte moves = moveCount(code);

        byte currentPoint;
        int directionIncrement;
        int maximum;

        if (player == 1) {
            currentPoint = (byte) (die - 1);
            directionIncrement = 1;
            maximum = 6;
        } else {
            currentPoint = (byte) (23 - die + 1);
            directionIncrement = -1;
            maximum = 17;
        }

        while (currentPoint != maximum) {
            if (cells[currentPoint][1] == player && cells[currentPoint][0] > 0) {
                hasBlocking = true;
                break;
            }
            currentPoint += directionIncrement;
        }

        if (!hasBlocking) {
            // Bear off the furthest remaining checker
            if (player == 1) {
                currentPoint = (byte) (die - 2);
                directionIncrement = -1;
                maximum = -1;
            } else {
                currentPoint = (byte) (23 - die + 2);
                directionIncrement = 1;
                maximum = 24;
            }

            while (currentPoint != maximum) {
                if (cells[currentPoint][1] == player && cells[currentPoint][0] > 0) {
                    byte slot = slotForIndex((byte) (moves - 1));
                    out[currentPoint][slot] = targetPoint(player, currentPoint, die);
                    return;
                }
                currentPoint += directionIncrement;
            }
        }

        // Reached when a checker blocks, and also when no checker was found below the exact point;
        // in that case this scan finds nothing, as the first one already did.
        if (player == 1) {
            currentPoint = (byte) (die - 1);
            directionIncrement = 1;
            maximum = 6;
        } else {
            currentPoint = (byte) (23 - die + 1);
            directionIncrement = -1;
            maximum = 17;
        }

        while (currentPoint != maximum) {
            if (cells[currentPoint][1] == player && cells[currentPoint][0] > 0) {
                byte from = currentPoint;

                // Only one step per checker is recorded here, not a chain of the doubled moves.
                if (canMove(cells, player, from, die, false, true)) {
                    byte target = targetPoint(player, from, die);
                    byte slot = slotForIndex((byte) (moves - 1));
                    out[currentPoint][slot] = target;
                }
            }

            currentPoint += directionIncrement;
        }
    }

    /**
     * Lists entry moves from the bar for doubles as a chain: each step starts where the last one
     * landed, and step k goes in the slot for moveCount - k - 1, so a chain that uses every move
     * ends in slot 4.
     */
    private static void addBarMoves(byte out[][], byte cells[][], byte player, byte val, byte startCode) {

        boolean foundBlot = false;
        byte currentPoint = 0;
        byte startPoint = (byte) (player == 1 ? 25 : 24);
        byte target = 0;
        int direction;
        boolean stop;
        byte move;

        currentPoint = startPoint;
        move = 0;
        direction = 1;
        stop = false;

        // The chain ends when the step count is reached, a step is refused (direction 0), or the
        // previous step hit a blot.
        while (move < moveCount(startCode) && direction != 0) {

            if (stop) {
                break;
            }

            // fromBar is false here, so after the entry the chain may carry on from ordinary
            // points.
            if (canMove(cells, player, currentPoint, val, false, false)) {
                target = targetPoint(player, currentPoint, val);
                currentPoint = target;
                // Example with code -1 (4 moves): steps 0 to 3 use indexes 3, 2, 1, 0, that is
                // slots 0, 1, 3 and 4.
                byte index = slotForIndex((byte) ((moveCount(startCode) - move) - 1));
                out[startPoint][index] = target;

                // With two or more checkers on the bar each of them must enter, so only the entry
                // step is listed.
                if (cells[startPoint][0] > 1) {
                    break;
                }
                // Landing on a single opposing checker ends the chain after this step.
                foundBlot = isBlot(cells, player, target);

            } else {
                direction = 0;
            }

            if (foundBlot) {
                stop = true;
            }

            move++;
        }
    }

    /**
     * Lists bar entries for a non-double roll: each still-available die is tried as an entry, and
     * slot 4 may receive the entry that uses both dice.
     */
    private static void addBarSplitMoves(byte out[][], byte cells[][], byte player, byte val1, byte val2, byte startCode) {

        boolean foundBlot = false;
        byte target1 = 0;
        byte target2 = 0;
        byte startPoint1 = (byte) (player == 1 ? 25 : 24);
        byte index = 0;
        boolean foundMove = false;
        byte[] dieFlags = dieFlags(startCode);

        if (dieFlags[0] == 1) {
            if (canMove(cells, player, startPoint1, val1, true, false)) {
                foundMove = true;

                target1 = targetPoint(player, startPoint1, val1);

                index = firstSlot(startCode);
                out[startPoint1][index] = target1;

                foundBlot = isBlot(cells, player, target1);
            }
        }

        if (dieFlags[1] == 1) {
            if (canMove(cells, player, startPoint1, val2, true, false)) {
                foundMove = true;

                target2 = targetPoint(player, startPoint1, val2);

                index = secondSlot(startCode);
                out[startPoint1][index] = target2;

                // A hit by either die is enough to rule out the combined move below.
                if (!foundBlot) {
                    foundBlot = isBlot(cells, player, target2);
                }
            }
        }

        // The combined entry needs both dice available, at least one single entry allowed, and no
        // hit on the way in; canMove then judges the summed distance in one call.
        if (dieFlags[0] == 1 && !foundBlot) {
            if (dieFlags[1] == 1 && foundMove) {
                // A second checker on the bar would need the other die for its own entry.
                if (cells[startPoint1][0] < 2) {
                    if (canMove(cells, player, startPoint1, (byte) (val1 + val2), true, false)) {
                        byte finalTarget = targetPoint(player, startPoint1, (byte) (val1 + val2));
                        // With both flags set the code is -1, whose single-die slots are 1 and 2,
                        // so slot 4 is free for the sum.
                        out[startPoint1][4] = finalTarget;
                    }
                }
            }
        }
    }

    /**
     * Lists ordinary doubles moves: every point holding the player's checkers starts its own chain
     * with the same die, slotted as in addBarMoves and ended by a refused step or a hit.
     */
    private static void addAllPointMoves(byte out[][], byte cells[][], byte player, byte val, byte startCode) {

        boolean foundBlot = false;

        for (byte currentPoint = 0; currentPoint < 24; currentPoint++) {

            if (cells[currentPoint][1] == player) {
                byte amount = cells[currentPoint][0];

                if (amount > 0) {
                    byte accumulated = currentPoint;
                    byte move = 0;
                    int direction = 1;
                    boolean stop = false;

                    while (move < moveCount(startCode) && direction != 0) {

                        if (stop) {
                            break;
                        }

                        // bearingOff is false, so a step that would leave the board ends the
                        // chain.
                        if (canMove(cells, player, accumulated, val, false, false)) {

                            accumulated = targetPoint(player, accumulated, val);
                            byte index = slotForIndex((byte) ((moveCount(startCode) - move) - 1));
                            out[currentPoint][index] = accumulated;
                            foundBlot = isBlot(cells, player, accumulated);
                        } else {
                            direction = 0;
                        }

                        if (foundBlot) {
                            stop = true;
                        }

                        move++;
                    }
                }
            }
        }
    }

    /**
     * Lists ordinary moves for a non-double roll: each point holding the player's checkers gets
     * one entry per available die, in the columns firstSlot and secondSlot give. It also gets the
     * combined move in slot 4 when a single move exists and neither single move hits.
     */
    private static void addAllPointSplitMoves(byte out[][], byte cells[][], byte player, byte val1, byte val2, byte startCode) {

        byte target1 = 0;
        byte target2 = 0;
        byte index = 0;

        byte[] dieFlags = dieFlags(startCode);

        for (byte currentPoint = 0; currentPoint < 24; currentPoint++) {

            // Both flags restart for each point, so one point's hit cannot block another point's
            // combined move.
            boolean foundMove = false;
            boolean foundBlot = false;

            if (cells[currentPoint][1] == player) {
                byte amount = cells[currentPoint][0];

                if (amount > 0) {

                    if (dieFlags[0] == 1) {
                        if (canMove(cells, player, currentPoint, val1, false, false)) {
                            foundMove = true;

                            target1 = targetPoint(player, currentPoint, val1);

                            index = firstSlot(startCode);
                            out[currentPoint][index] = target1;

                            foundBlot = isBlot(cells, player, target1);
                        }
                    }

                    if (dieFlags[1] == 1) {
                        if (canMove(cells, player, currentPoint, val2, false, false)) {
                            foundMove = true;

                            target2 = targetPoint(player, currentPoint, val2);

                            index = secondSlot(startCode);
                            out[currentPoint][index] = target2;

                            if (!foundBlot) {
                                foundBlot = isBlot(cells, player, target2);
                            }
                        }
                    }

                    // Unlike the bar case there is no checker-count limit here.
                    if (foundMove && !foundBlot && dieFlags[0] == 1 && dieFlags[1] == 1) {
                        if (canMove(cells, player, currentPoint, (byte) (val1 + val2), false, false)) {
                            byte finalTarget = targetPoint(player, currentPoint, (byte) (val1 + val2));
                            out[currentPoint][4] = finalTarget;
                        }
                    }
                }
            }
        }
    }

    /**
     * A blot is a point with exactly one checker not owned by player, so landing there hits it.
     */
    private static boolean isBlot(byte cells[][], byte player, byte target) {

        return (cells[target][0] == 1)
                && (cells[target][1] != player);
    }

    /**
     * Codes outside -1, 0, 1 and 3 give 0, so the doubles chain loops then add nothing.
     */
    private static byte moveCount(byte code) {
        byte result;

        switch (code) {
            case 0:
                result = 3;
                break;

            case -1:
                result = 4;
                break;

            case 1:
                result = 2;
                break;

            case 3:
                result = 1;
                break;

            default:
                result = 0;
                break;
        }

        return result;
    }

    /**
     * Index 0 falls to the default, column 4, which is why the step using a chain's last move
     * fills slot 4; indexes 3, 2 and 1 give columns 0, 1 and 3.
     */
    private static byte slotForIndex(byte index) {
        byte result;

        switch (index) {
            case 1:
                result = 3;
                break;

            case 2:
                result = 1;
                break;

            case 3:
                result = 0;
                break;

            case 4:
                result = -1;
                break;

            default:
                result = 4;
                break;
        }

        return result;
    }

    /**
     * Column for the second die's single move: 4 when the code leaves only that die (code 1), 2
     * when both dice remain (code -1).
     */
    private static byte secondSlot(byte code) {
        byte result;

        switch (code) {
            case 1:
                result = 4;
                break;

            case -1:
                result = 2;
                break;
            default:
                result = -2;
                break;
        }
        return result;
    }

    /**
     * Counterpart of secondSlot for the first die: column 4 when only it remains (code 2), 1 when
     * both remain.
     */
    private static byte firstSlot(byte code) {
        byte result;

        switch (code) {
            case 2:
                result = 4;
                break;

            case -1:
                result = 1;
                break;
            default:
                result = -2;
                break;
        }

        return result;
    }

    /**
     * Returns {first die usable, second die usable} as 1 or 0: code -1 enables both, 2 only the
     * first, 1 only the second, and any other code neither.
     */
    private static byte[] dieFlags(byte code) {
        boolean firstDie = (code == -1 || code == 2);
        boolean secondDie = (code == -1 || code == 1);

        return new byte[]{(byte) (firstDie ? 1 : 0), (byte) (secondDie ? 1 : 0)};
    }
}
