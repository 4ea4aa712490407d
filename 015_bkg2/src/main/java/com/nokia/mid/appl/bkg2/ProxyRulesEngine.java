/*
 * Computes legal moves for a roll on a byte[28][2] board, where [i][0] is a brick count and [i][1]
 * its color, with 0 when empty. Indexes 0 to 23 are points, 24 and 25 are the bars of colors 2 and
 * 1, and 26 and 27 receive bricks borne off by colors 2 and 1. getAvailableMoves resets a
 * byte[26][5][3] result to -1, then calls exactly one handler: bar re-entry first, then bearing
 * off, then normal play, each split into single and double rolls. The handlers share
 * getDestination, validMove and canHitOpponent. Color 1 moves toward index 0 and color 2 toward
 * index 23.
 */
package com.nokia.mid.appl.bkg2;

/**
 * This utility class takes care of executing game rules
 * to return available moves
 */
class ProxyRulesEngine {
   
    private ProxyRulesEngine()
    {
    }
    
    /**
     * True once slot 26, where getDestination sends color 2's borne-off bricks, holds all 15
     * bricks.
     */
    public static boolean hasWhiteWon(byte[][] position)
    {
        if (position[26][0] == 15) return true;
        return false;
    }
    
    /**
     * Same test on slot 27, the borne-off slot of color 1.
     */
    public static boolean hasBlackWon(byte[][] position)
    {
        if (position[27][0] == 15) return true;
        return false;
    }
        
    /**
     * Determines all the possible moves in a certain position
     * 
     * @return  byte[from][move][0] destination, byte[from][move][1..2] remaining die usage, -1 where no move (array mask: byte[26][5][3])
     */
    public static byte[][][] getAvailableMoves(ProxyRoll roll)
    {
        // Row is the source index, 0 to 25 with the bars included. Column 0 holds double-roll
        // steps, 1 holds die one, 2 holds die two and 4 holds both dice combined; for double-roll
        // chains columns 1 to 4 hold the later steps.
        byte[][][] moves = new byte[26][5][3];
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        
        boolean isDouble = (roll instanceof ProxyDoubleRoll);
        
        invalidateAvailableMovesArray(moves);           //Initialize so that -1 means that no move here
        
        if (roll.isExhausted()) return moves;           //Can't make any more moves

        // Bar bricks must re-enter before anything else, so this test comes before the bearing-off
        // test; isBearingOff also returns false while the own bar holds a brick.
        if (bricksInBar(roll.getPosition(), roll.getColor())) {
            if (isDouble) {
                handleReenterDoubleRolls(moves, (ProxyDoubleRoll)roll);
            }
            else {
                handleReenterSingleRolls(moves, (ProxySingleRoll)roll);
            }
        }
        else if (isBearingOff(position, color)) {
            if (isDouble) {
                handleBearOffDoubleRolls(moves, (ProxyDoubleRoll)roll);
            }
            else {
                handleBearOffSingleRolls(moves, (ProxySingleRoll)roll);
            }
        }
        else if (isDouble) {
            handleNormalDoubleRolls(moves, (ProxyDoubleRoll)roll);
        }
        else {
            handleNormalSingleRolls(moves, (ProxySingleRoll)roll);
        }
        
        return moves;
    }
    

    private static void handleBearOffSingleRolls(byte[][][] moves, ProxySingleRoll roll)
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieOneUsage = roll.getDieOneUsage();
        byte dieOne = roll.getDieOneValue();
        byte dieTwoUsage = roll.getDieTwoUsage();
        byte dieTwo = roll.getDieTwoValue();
        byte min = (byte)Math.min(dieOne, dieTwo);
        boolean exactThow = false;

        // The visible point comes from the smaller die that is still free: with dice 5 and 3 and
        // die two already spent, min becomes 5.
        if (min == dieOne && dieOneUsage == 0) {
            min = dieTwo;
        }
        else if (min == dieTwo && dieTwoUsage == 0) {
            min = dieOne;
        }
        
        //First check if player has bricks at or beyond the point visible on dice
        if (color == 1) {
            // Color 1's home is indexes 0 to 5, where index j is point j+1; min 3 scans indexes 2
            // to 5 for a brick at or beyond point 3.
            for (int j = min -1; j < 6; j++) {
                if (position[j][1] == color && position[j][0] > 0) {
                    exactThow = true;
                    break;
                }
            }
        }
        else {
            // Color 2's home is indexes 18 to 23, where index j is point 24-j; min 3 scans indexes
            // 21 down to 18.
            for (int j = 23 - min + 1; j > 17; j--) {
                if (position[j][1] == color && position[j][0] > 0) {
                    exactThow = true;
                    break;
                }
            }
        }

        //If none, bear off the farthest brick below the visible point
        if (!exactThow) {
            byte init = -1;
            int incr = 0;
            byte end = -1;
            if (color == 1) {
                // The scan starts just below min and moves toward the edge, so the first brick it
                // finds is the farthest one. With min 4 and bricks on indexes 0 and 1, index 1 is
                // found and goes to 27. With min 1, init equals end and nothing is scanned.
                init = (byte)(min-2);
                incr = -1;
                end = -1;
            }
            else {
                init = (byte)(23-min+2);
                incr = 1;
                end = 24;
            }
            for (int j = init; j != end; j = (byte)(j+incr)) {
                if (position[j][1] == color && position[j][0] > 0) {
                    byte dest = getDestination(color, (byte)j, min);
                    // The move is filed under the slot of the die that supplied min, which marks
                    // that die spent and keeps the other die's usage. The method returns after
                    // this one move.
                    if (min == dieOne) {
                        moves[j][1][0] = dest;
                        moves[j][1][1] = 0;
                        moves[j][1][2] = dieTwoUsage;
                        return;
                    }
                    else {                        
                        moves[j][2][0] = dest;
                        moves[j][2][1] = dieOneUsage;
                        moves[j][2][2] = 0;
                        return;
                    }
                }
            }
        }

        //Otherwise move bricks from the visible point onwards
        byte init = -1;
        int incr = 0;
        byte end = -1;
        if (color == 1) {
            init = (byte)(min -1);
            incr = 1;
            end = 6;
        }
        else {
            init = (byte)(23-min+1);
            incr = -1;
            end = 17;
        }

        // Only points from the visible point outward are listed here; bricks nearer the edge get
        // no entry in this pass.
        for (int j = init; j != end; j = (byte)(j+incr)) {
            byte hasBearOff = 0;
            if (position[j][1] == color && position[j][0] > 0) {
                boolean canHit = false;
                
                // With bearingoff true, validMove accepts destinations 26 and 27 but refuses an
                // overshoot while own bricks remain on higher home indexes.
                if (dieOneUsage == 1) {
                    if (validMove(position, color, (byte)j, dieOne, false, true)) {
                        byte dest1 = getDestination(color, (byte)j, dieOne);
                        moves[j][1][0] = dest1;
                        moves[j][1][1] = 0;
                        moves[j][1][2] = dieTwoUsage;
                        if (dest1 > 25) hasBearOff++;
                        if (!canHit) canHit = canHitOpponent(position, color, dest1);
                    }
                }
                if (dieTwoUsage == 1) {
                    if (validMove(position, color, (byte)j, dieTwo, false, true)) {
                        byte dest2 = getDestination(color, (byte)j, dieTwo);
                        moves[j][2][0] = dest2;
                        moves[j][2][1] = dieOneUsage;
                        moves[j][2][2] = 0;
                        if (dest2 > 25) hasBearOff++;
                        if (!canHit) canHit = canHitOpponent(position, color, dest2);
                    }
                }
                // When both dice would bear off the same brick, the larger die's entry is cleared
                // so the smaller die is used. With dice 5 and 3 from index 1 of color 1, both land
                // on 27 and column 1 is reset.
                if (hasBearOff == 2) {
                    if (dieOne > dieTwo) {
                        moves[j][1][0] = -1;
                        moves[j][1][1] = -1;
                        moves[j][1][2] = -1;
                    }
                    else {
                        moves[j][2][0] = -1;
                        moves[j][2][1] = -1;
                        moves[j][2][2] = -1;
                    }
                }
            }
        }
    }
    
    
    /**
     * Works in the same three stages as the single-roll case but with one die value. Every move
     * goes in column 0 and spends one of the remaining double steps.
     */
    private static void handleBearOffDoubleRolls(byte[][][] moves, ProxyDoubleRoll roll)
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieUsage = roll.getDieUsage();
        byte dieOne = roll.getDieOneValue();
        
        boolean exactThow = false;
        byte init = -1;
        int incr = 0;
        byte end = -1;
        
        //First check if player has bricks at or beyond the point visible on dice
        if (color == 1) {
            init = (byte)(dieOne -1);
            incr = 1;
            end = 6;
        }
        else {
            init = (byte)(23-dieOne+1);
            incr = -1;
            end = 17;
        }
        
        for (int j = init; j != end; j = (byte)(j+incr)) {
            if (position[j][1] == color && position[j][0] > 0) {
                exactThow = true;
                break;
            }
        }

        //If none, bear off the farthest brick below the visible point
        if (!exactThow) {
            init = -1;
            incr = 0;
            end = -1;
            if (color == 1) {
                init = (byte)(dieOne-2);
                incr = -1;
                end = -1;
            }
            else {
                init = (byte)(23-dieOne+2);
                incr = 1;
                end = 24;
            }
            for (int j = init; j != end; j = (byte)(j+incr)) {
                if (position[j][1] == color && position[j][0] > 0) {
                    moves[j][0][0] = getDestination(color, (byte)j, dieOne);
                    // Column 1 holds the steps left after this one, for example 3 when 4 remained.
                    moves[j][0][1] = (byte)(dieUsage-1);
                    return;
                }
            }
        }

        //Otherwise move bricks from the visible point onwards
        init = -1;
        incr = 0;
        end = -1;
        if (color == 1) {
            init = (byte)(dieOne -1);
            incr = 1;
            end = 6;
        }
        else {
            init = (byte)(23-dieOne+1);
            incr = -1;
            end = 17;
        }

        // Each own point from the visible point outward gets a one-step move; no multi-step chains
        // are built while bearing off.
        for (int j = init; j != end; j = (byte)(j+incr)) {
            if (position[j][1] == color && position[j][0] > 0) {
                if (validMove(position, roll.getColor(), (byte)j, roll.getDieOneValue(), false, true)) {
                    byte dest1 = getDestination(color, (byte)j, roll.getDieOneValue());
                    moves[j][0][0] = dest1;
                    moves[j][0][1] = (byte)(dieUsage-1);
                }
            }
        }
    }


    /**
     * Chains up to dieUsage steps of the one die value, starting from the bar and taking each step
     * from the previous landing point. The chain is filed under the bar's row, 25 for color 1 and
     * 24 for color 2. It stops at the first invalid step, or after a step whose landing holds a
     * lone opponent brick.
     */
    private static void handleReenterDoubleRolls(byte[][][] moves, ProxyDoubleRoll roll)
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieUsage = roll.getDieUsage();

        int noMovesPossible = 0;
        int oldBar;
        if (roll.getColor() == 1) {
            oldBar = 25;    //Bar position of color one
        }
        else {
            oldBar = 24;    //Bar position of color two
        }

        byte init = 0;
        byte last = (byte)oldBar;

        boolean canHit = false;
        byte dest1;

        for (byte i = 0; i < dieUsage; i++) {
            if (noMovesPossible != 0) break;
            if (canHit) break;
            
            // Color 1 enters from 25 at 24 minus pips and color 2 from 24 at pips minus 1, so a 3
            // lands on 21 or 2.
            if (validMove(position, roll.getColor(), last, roll.getDieOneValue(), false, false)) {
                dest1 = getDestination(color, last, roll.getDieOneValue());
                last = dest1;
                moves[oldBar][init][0] = dest1;
                moves[oldBar][init][1] = (byte)(dieUsage-i-1);
                // At the second step the same landing is written twice and init skips ahead. With
                // four steps, columns 0 to 4 hold steps 1, 2, 2, 3 and 4.
                if (i == 1) {
                    
                    init++;
                    moves[oldBar][init][0] = dest1;
                    moves[oldBar][init][1] = (byte)(dieUsage-i-1);
                }
                
                
                // With two or more bricks on the bar the chain stops after one recorded step.
                if (position[oldBar][0] > 1) {
                    break;
                }

                init++;
                canHit = canHitOpponent(position, color, dest1);
            }
            else {
                noMovesPossible++;
            }
        }
    }
    
        
    /**
     * Each free die may re-enter from the bar, filed in column 1 or 2. The summed move in column 4
     * needs all of these: both dice free, at least one single entry valid, no single entry
     * hitting, and at most one brick on the bar.
     */
    private static void handleReenterSingleRolls(byte[][][] moves, ProxySingleRoll roll)
    {
        boolean canReenter = false;
        boolean canHit = false;
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        int oldBar = (roll.getColor() == 1) ? 25 : 24;
        byte dieOneUsage = roll.getDieOneUsage();
        byte dieOne = roll.getDieOneValue();
        byte dieTwoUsage = roll.getDieTwoUsage();
        byte dieTwo = roll.getDieTwoValue();
        byte dest;

        if (dieOneUsage == 1 && validMove(position, color, (byte)oldBar, dieOne, true, false)) {
            canReenter = true;
            dest = getDestination(color, (byte)oldBar, dieOne);
            moves[oldBar][1][0] = dest;
            moves[oldBar][1][1] = 0;
            moves[oldBar][1][2] = dieTwoUsage;
            if (!canHit) canHit = canHitOpponent(position, color, dest);
        }
        if ((dieTwoUsage == 1) && validMove(position, color, (byte)oldBar, dieTwo, true, false)) {
            canReenter = true;
            dest = getDestination(color, (byte)oldBar, dieTwo);
            moves[oldBar][2][0] = dest;
            moves[oldBar][2][1] = dieOneUsage;
            moves[oldBar][2][2] = 0;
            if (!canHit) canHit = canHitOpponent(position, color, dest);
        }
        if (dieOneUsage == 1 && !canHit && (dieTwoUsage == 1) && canReenter) {
            if (position[oldBar][0] < 2) {
                // Only the landing point of the summed pips is checked by validMove.
                if (validMove(position, color, (byte)oldBar, (byte)(dieOne+dieTwo), true, false)) {
                    moves[oldBar][4][0] = getDestination(color, (byte)oldBar, (byte)(dieOne+dieTwo));
                    moves[oldBar][4][1] = 0;
                    moves[oldBar][4][2] = 0;
                }
            }
        }
    }
    
    
    /**
     * Builds, for every own point from 0 to 23, a chain of up to dieUsage steps with the same
     * column layout as bar re-entry. init, canHit and the failure count are reset for each point.
     * A chain ends early on a blocked step or on a landing that can hit.
     */
    private static void handleNormalDoubleRolls(byte[][][] moves, ProxyDoubleRoll roll)
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        
        byte dieUsage = roll.getDieUsage();
        int noMovesPossible = 0;
        byte init = 0;
        byte last = 0;

        boolean canHit = false;
        byte dest1;

        for (byte i = 0; i < 24; i++) {
            init = 0;
            if (position[i][1] == color && position[i][0] > 0) {
                
                noMovesPossible = 0;
                canHit = false;
                
                last = i;
                for (byte j = 0; j < dieUsage; j++) {

                    if (noMovesPossible != 0) break;
                    if (canHit) break;

                    if (validMove(position, roll.getColor(), last, roll.getDieOneValue(), false, false)) {

                        dest1 = getDestination(color, last, roll.getDieOneValue());
                        last = dest1;

                        moves[i][init][0] = dest1;
                        moves[i][init][1] = (byte)(dieUsage-j-1);
                        if (j == 1) {
                            init++;
                            moves[i][init][0] = dest1;
                            moves[i][init][1] = (byte)(dieUsage-j-1);
                        }
                        init++;
                        canHit = canHitOpponent(position, color, dest1);
                    }
                    else {
                        noMovesPossible++;
                    }
                }
            }

        }
    }
    
    
    /**
     * For each own point, records die one in column 1 and die two in column 2. The summed move
     * goes in column 4 only when both dice are free, at least one single step works and neither
     * single step hits. For example, color 2 on index 5 with dice 4 and 2 lists 9, 7 and 11.
     */
    private static void handleNormalSingleRolls(byte[][][] moves, ProxySingleRoll roll)
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieOneUsage = roll.getDieOneUsage();
        byte dieOne = roll.getDieOneValue();
        byte dieTwoUsage = roll.getDieTwoUsage();
        byte dieTwo = roll.getDieTwoValue();
        byte dest;
        boolean canPutOne = false;
        boolean canHit = false;
        
        for (byte i = 0; i < 24; i++) {
            canPutOne = false;
            canHit = false;
            if (position[i][1] == color && position[i][0] > 0) {

                if (dieOneUsage == 1 && validMove(position, color, i, dieOne, false, false)) {
                    canPutOne = true;
                    dest = getDestination(color, i, dieOne);
                    moves[i][1][0] = dest;
                    moves[i][1][1] = 0;
                    moves[i][1][2] = dieTwoUsage;
                    if (!canHit) canHit = canHitOpponent(position, color, dest);
                }
                
                if (dieTwoUsage == 1 && validMove(position, color, i, dieTwo, false, false)) {
                    canPutOne = true;
                    dest = getDestination(color, i, dieTwo);
                    moves[i][2][0] = dest;
                    moves[i][2][1] = dieOneUsage;
                    moves[i][2][2] = 0;
                    if (!canHit) canHit = canHitOpponent(position, color, dest);
                }

                if (canPutOne && !canHit && dieOneUsage == 1 && dieTwoUsage == 1) {
                    if (validMove(position, color, i, (byte)(dieOne+dieTwo), false, false)) {
                        moves[i][4][0] = getDestination(color, i, (byte)(dieOne+dieTwo));
                        moves[i][4][1] = 0;
                        moves[i][4][2] = 0;
                    }
                }

            }
        }
    }
    
    
    /**
     * True when no own brick lies outside the home indexes (0 to 5 for color 1, 18 to 23 for color
     * 2) and the own bar is empty.
     */
    public static boolean isBearingOff(byte[][] position, byte color)
    {
        boolean isBO = true;
        if (color == 1) {
            for (int i=6; i < 24; i++) {
                if (position[i][1] == color && position[i][0] > 0) {
                    isBO = false;
                    break;
                }
            }
            if (position[25][0] > 0) isBO = false;
        }
        else {
            for (int i=0; i < 18; i++) {
                if (position[i][1] == color && position[i][0] > 0) {
                    isBO = false;
                    break;
                }
            }
            if (position[24][0] > 0) isBO = false;
        }
        return isBO;
    }


    /**
     * Returns the landing index. Moves past the edge go to 27 for color 1 and 26 for color 2,
     * whether exact or not. For example, color 1 from 4 with 6 goes to 27 and from 25 with 3 goes
     * to 21; color 2 from 24 with 3 goes to 2 and from 20 with 5 goes to 26.
     */
    public static byte getDestination(byte color, byte from, byte pips)
    {
        byte dest = 0;
        if (color == 1) {
            if (from - pips < 0)
                dest = 27;
            else if (from == (byte)25)
                dest = (byte)(24-pips);
            else
                dest = (byte)(from-pips);
        }
        else {
            // The bar test comes first because 24 plus any pips would otherwise count as bearing
            // off.
            if (from == (byte)24)
                dest = (byte)(pips - 1);
            else if (from + pips > 23)
                dest = 26;
            else
                dest = (byte)(from+pips);
        }
        return dest;
    }

    
    /**
     * A move is allowed when the landing index is empty, already holds the mover's color, or holds
     * a single opponent brick. Destinations past 25 are allowed only when bearingoff is set, and a
     * reentry move must start from the mover's own bar.
     */
    public static boolean validMove(byte[][] position, byte color, byte from, byte pips, boolean reentry, boolean bearingoff)
    {
        boolean valid = false;
        if (from > 25) return false;
        if (reentry) {
            if (color == 1 && from != 25) return false;
            else if (color == 2 && from != 24) return false;
        }

        byte dest = getDestination(color, from, pips);

        if (!bearingoff && dest > 25) return false;
        
        // Color 0 marks an empty index.
        if (color == position[dest][1] || (position[dest][1] == 0)) {
            valid = true;
        }
        else {
            if (position[dest][0] == 1) valid = true;
        }

        if (bearingoff) {
            if (color == 1) {
                // A from - pips of -1 bears off exactly, as with index 2 and 3 pips. Anything
                // lower is an overshoot, refused while own bricks remain on higher home indexes;
                // index 1 with 5 pips checks indexes 2 to 5.
                if (from - pips < -1) {
                    for (int i=from+1; i < 6; i++) {
                        if (position[i][1] == color && position[i][0] > 0) {
                            return false;
                        }
                    }
                }
            }
            else {
                // For color 2 the exact case is from + pips equal to 24; an overshoot checks
                // indexes from-1 down to 18 for own bricks.
                if (from + pips > 24) {
                    for (int i=from-1; i > 17; i--) {
                        if (position[i][1] == color && position[i][0] > 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return valid;
    }
    
    
    /**
     * Sets every entry to -1 so that slots left untouched read as no move.
     */
    public static void invalidateAvailableMovesArray(byte[][][] moves)
    {
        for (int i=0; i < moves.length; i++) {
            for (int j=0; j < moves[i].length; j++) {
                for (int k=0; k < moves[i][j].length; k++) {
                    moves[i][j][k] = -1;
                }
            }
        }
    }

    /**
     * The bar is index 25 for color 1 and 24 for color 2.
     */
    public static boolean bricksInBar(byte[][] position, byte color)
    {
        int pos = (color == 1) ? 25 : 24;
        if (position[pos][0] > 0) return true;
        return false;
    }

    /**
     * True when the index holds exactly one brick of another color. The move handlers use it to
     * end chains and to withhold combined moves.
     */
    private static boolean canHitOpponent(byte[][] position, byte color, byte pos)
    {
        if (position[pos][0] == 1 && position[pos][1] != color) {
            return true;
        }
        return false;
    }

    /**
     * Returns 1, 2 or 3 for the side given by color. It returns 1 unless the other borne-off slot
     * (26 for color 1, 27 for color 2) holds 15 bricks, and also 1 if color has borne off any
     * brick itself. Otherwise it returns 3 when a brick of color is still on its bar or in the far
     * home (18 to 23 for color 1, 0 to 5 for color 2), else 2.
     */
    public static byte loosingGamePointFactor(byte[][] position, byte color)
    {
        if (color == 1 && position[26][0] != 15) {
            return 1;
        }
        else if (color == 2 && position[27][0] != 15) {
            return 1;
        }
        else if (color == 1 && position[27][0] > 0) {
            return 1;
        }
        else if (color == 2 && position[26][0] > 0) {
            return 1;
        }
        else if (color == 1) {
            for (int i = 23; i > 17; i--) {
                if (position[i][0] > 0 && position[i][1] == color) {
                    return 3;
                }
            }
            if (position[25][0] > 0 && position[25][1] == color) {
                return 3;
            }
            else {
                return 2;
            }
        }
        else {
            for (int i = 0; i < 6; i++) {
                if (position[i][0] > 0 && position[i][1] == color) {
                    return 3;
                }
                else if (position[24][0] > 0 && position[24][1] == color) {
                    return 3;
                }
            }
        }
        return 2;
    }

    /**
     * Builds a new 28-row board on each call. Color 2 has 2, 5, 3 and 5 bricks on indexes 0, 11,
     * 16 and 18; color 1 has 5, 3, 5 and 2 on indexes 5, 7, 12 and 23, 15 bricks each. The bar and
     * borne-off rows start empty.
     */
    public static byte[][] getStartPosition()
    {
        return new byte[][]{{2,2},{0,0},{0,0},{0,0},{0,0},{5,1},{0,0},{3,1},{0,0},{0,0},{0,0},{5,2},{5,1},{0,0},{0,0},{0,0},{3,2},{0,0},{5,2},{0,0},{0,0},{0,0},{0,0},{2,1},{0,0},{0,0},{0,0},{0,0}};
    }

}
