/*
 * Applies backgammon rules to a 28-row board array in which each row holds a brick count and an
 * owning color (0 when empty, else 1 or 2). Rows 0 to 23 are points, 24 and 25 the bars, and 26
 * and 27 the borne-off bricks. getAvailableMoves checks reentry first, then bearing off, then
 * normal play, and the chosen handler fills a moves table through validMove and getDestination.
 * The dice-usage helpers convert between a Roll's usage code and the dice still free. Win checks,
 * the bear-off test and the lost-game point factor read the same array.
 */
package com.nokia.mid.appl.bkg2;

class RulesEngine {
    private RulesEngine() {
    }

    /**
     * Row 26 is where getDestination sends color 2's borne-off bricks, so this holds once all 15
     * of them are off.
     */
    public static boolean hasWhiteWon(byte[][] position) {
        return position[26][0] == 15;
    }

    /**
     * Row 27 collects color 1's borne-off bricks.
     */
    public static boolean hasBlackWon(byte[][] position) {
        return position[27][0] == 15;
    }

    /**
     * Handlers leave -1 in every cell they did not fill, so any other value is a reachable
     * destination.
     */
    public static boolean anyPossibleMoves(byte[][] moves) {
        for(int point = 0; point < moves.length; ++point) {
            for(int usage = 0; usage < moves[point].length; ++usage) {
                if (moves[point][usage] > -1) {
                    return true;
                }
            }
        }

        return false;
    }

    public static byte[][] getAvailableMoves(byte[][] position, byte color, Roll roll) {
        return getAvailableMoves(position, color, roll.getDieOneValue(), roll.getDieTwoValue(), roll.getDiceUsage());
    }

    /**
     * In the result, the row is the source (points 0 to 23, bar 24 or 25) and the column is the
     * dice-usage code after the move. A cell holds the destination, or -1. The bar branch comes
     * first because bricks on the bar must reenter before anything else may move.
     */
    public static byte[][] getAvailableMoves(byte[][] position, byte color, byte dieOne, byte dieTwo, byte diceUsage) {
        byte[][] moves = new byte[26][5];
        boolean isDouble = dieOne == dieTwo;
        // Handlers write only the cells they find legal, so the table must start filled with -1.
        invalidateAvailableMovesArray(moves);
        if (diceUsage == 4) {
            return moves;
        } else if (bricksInBar(position, color)) {
            if (isDouble) {
                handleReenterDoubleRolls(moves, position, color, dieOne, diceUsage);
            } else {
                handleReenterSingleRolls(moves, position, color, dieOne, dieTwo, diceUsage);
            }

            return moves;
        } else if (isBearingOff(position, color)) {
            if (isDouble) {
                handleBearOffDoubleRolls(moves, position, color, dieOne, diceUsage);
            } else {
                handleBearOffSingleRolls(moves, position, color, dieOne, dieTwo, diceUsage);
            }

            return moves;
        } else {
            if (isDouble) {
                handleNormalDoubleRolls(moves, position, color, dieOne, diceUsage);
            } else {
                handleNormalSingleRolls(moves, position, color, dieOne, dieTwo, diceUsage);
            }

            return moves;
        }
    }

    /**
     * Color 1 moves toward point 0 and its home is 0 to 5, while color 2's home is 18 to 23.
     * Bearing off needs every own brick at home and the own bar empty.
     */
    public static boolean isBearingOff(byte[][] position, byte color) {
        boolean bearingOff = true;
        int point;
        if (color == 1) {
            for(point = 6; point < 24; ++point) {
                if (position[point][1] == color && position[point][0] > 0) {
                    bearingOff = false;
                    break;
                }
            }

            if (position[25][0] > 0) {
                bearingOff = false;
            }
        } else {
            for(point = 0; point < 18; ++point) {
                if (position[point][1] == color && position[point][0] > 0) {
                    bearingOff = false;
                    break;
                }
            }

            if (position[24][0] > 0) {
                bearingOff = false;
            }
        }

        return bearingOff;
    }

    // Slots 24 and 25 are the bars, 26 and 27 hold the borne-off bricks.
    public static byte getDestination(byte color, byte from, byte die) {
        // Color 1 counts down and color 2 counts up. For color 1, 25 with die 3 gives 21 and 2
        // with die 3 gives 27. For color 2, 24 with die 3 gives 2 and 20 with die 5 gives 26.
        byte destination;
        if (color == 1) {
            if (from - die < 0) {
                destination = 27;
            } else if (from == 25) {
                destination = (byte)(24 - die);
            } else {
                destination = (byte)(from - die);
            }
        } else if (from == 24) {
            destination = (byte)(die - 1);
        } else if (from + die > 23) {
            destination = 26;
        } else {
            destination = (byte)(from + die);
        }

        return destination;
    }

    /**
     * Checks one die from one source. reentering limits the source to the mover's own bar, and
     * bearingOff allows landing in rows 26 and 27 under the overshoot rule.
     */
    public static boolean validMove(byte[][] position, byte color, byte from, byte die, boolean reentering, boolean bearingOff) {
        boolean valid = false;
        // Rows 26 and 27 hold borne-off bricks and can never be a source.
        if (from > 25) {
            return false;
        } else if (reentering && (color == 1 && from != 25 || color == 2 && from != 24)) {
            return false;
        } else {
            byte destination = getDestination(color, from, die);
            // Outside the bear-off phase a move may not leave the board.
            if (!bearingOff && destination > 25) {
                return false;
            } else {
                // A point held by the other color blocks the move unless it holds exactly one
                // brick, which can then be hit.
                if (color != position[destination][1] && position[destination][1] != 0) {
                    if (position[destination][0] == 1) {
                        valid = true;
                    }
                } else {
                    valid = true;
                }

                int point;
                if (bearingOff) {
                    if (color == 1) {
                        // A die larger than needed may bear off only the farthest brick. From
                        // point 1 with die 4, 1 - 4 = -3 is below -1, so points 2 to 5 must be
                        // free of own bricks. From point 1 with die 2, the exact roll skips this
                        // check.
                        if (from - die < -1) {
                            for(point = from + 1; point < 6; ++point) {
                                if (position[point][1] == color && position[point][0] > 0) {
                                    return false;
                                }
                            }
                        }
                    } else if (from + die > 24) {
                        // Mirror check for color 2. From 22 with die 3 the sum is 25, which is
                        // over 24, so points 21 down to 18 must hold no own brick.
                        for(point = from - 1; point > 17; --point) {
                            if (position[point][1] == color && position[point][0] > 0) {
                                return false;
                            }
                        }
                    }
                }

                return valid;
            }
        }
    }

    public static void invalidateAvailableMovesArray(byte[][] moves) {
        for(int point = 0; point < moves.length; ++point) {
            for(int usage = 0; usage < moves[point].length; ++usage) {
                moves[point][usage] = -1;
            }
        }

    }

    /**
     * The bar row depends on color: 25 for color 1, 24 for color 2. Only its count is read.
     */
    public static boolean bricksInBar(byte[][] position, byte color) {
        int bar = color == 1 ? 25 : 24;
        return position[bar][0] > 0;
    }

    /**
     * Returns 1 unless the opponent has borne all 15 bricks off and this color has none off. In
     * that case it returns 3 when a brick of this color is still in the opponent's home or on its
     * bar, and 2 otherwise.
     */
    public static byte loosingGamePointFactor(byte[][] position, byte color) {
        if (color == 1 && position[26][0] != 15) {
            return 1;
        } else if (color == 2 && position[27][0] != 15) {
            return 1;
        } else if (color == 1 && position[27][0] > 0) {
            return 1;
        } else if (color == 2 && position[26][0] > 0) {
            return 1;
        } else {
            int point;
            // For color 1, the opponent's home is 18 to 23. For color 2 it is 0 to 5. The bar is
            // checked as well.
            if (color == 1) {
                for(point = 23; point > 17; --point) {
                    if (position[point][0] > 0 && position[point][1] == color) {
                        return 3;
                    }
                }

                if (position[25][0] > 0 && position[25][1] == color) {
                    return 3;
                }
            } else {
                for(point = 0; point < 6; ++point) {
                    if (position[point][0] > 0 && position[point][1] == color) {
                        return 3;
                    }

                    if (position[24][0] > 0 && position[24][1] == color) {
                        return 3;
                    }
                }
            }

            return 2;
        }
    }

    public static byte[][] getStartPosition() {
        // Each color gets 15 bricks. Color 1 has 5, 3, 5 and 2 on points 5, 7, 12 and 23. Color 2
        // has 2, 5, 3 and 5 on points 0, 11, 16 and 18.
        return new byte[][]{{2, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {5, 1}, {0, 0}, {3, 1}, {0, 0}, {0, 0}, {0, 0}, {5, 2}, {5, 1}, {0, 0}, {0, 0}, {0, 0}, {3, 2}, {0, 0}, {5, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {2, 1}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    }

    /**
     * Bear-off moves for two distinct dice, written into the single-roll columns: 1 after die one,
     * 2 after die two, 4 when both are used.
     */
    private static void handleBearOffSingleRolls(byte[][] moves, byte[][] position, byte color, byte dieOne, byte dieTwo, byte diceUsage) {
        boolean brickOnDiePoint = false;
        byte[] leftOfRoll = getLeftOfSingleRoll(diceUsage);
        // Starts from the smaller die. If that die is already used, it switches to the other, so
        // the checks below test a free die's point.
        byte die = (byte)Math.min(dieOne, dieTwo);
        if (die == dieOne && leftOfRoll[0] == 0) {
            die = dieTwo;
        } else if (die == dieTwo && leftOfRoll[1] == 0) {
            die = dieOne;
        }

        // Looks for an own brick on the die's point or farther from home. Color 1 scans die-1 up
        // to 5, and color 2 scans 24-die down to 18.
        if (color == 1) {
            for(byte point = (byte)(die - 1); point < 6; ++point) {
                if (position[point][1] == color && position[point][0] > 0) {
                    brickOnDiePoint = true;
                    break;
                }
            }
        } else {
            for(byte point = (byte)(23 - die + 1); point > 17; --point) {
                if (position[point][1] == color && position[point][0] > 0) {
                    brickOnDiePoint = true;
                    break;
                }
            }
        }

        if (!brickOnDiePoint) {
            // no brick on or behind the die's point: the highest brick may bear off
            byte point;
            int step;
            int end;
            if (color == 1) {
                // With no such brick, the farthest brick nearer home may bear off with the larger
                // roll. For color 1 with die 4 and bricks only on 0 and 1, the scan checks 2, then
                // finds 1, and records destination 27.
                point = (byte)(die - 2);
                step = -1;
                end = -1;
            } else {
                point = (byte)(23 - die + 2);
                step = 1;
                end = 24;
            }

            for(; point != end; point += step) {
                if (position[point][1] == color && position[point][0] > 0) {
                    byte destination = getDestination(color, point, die);
                    if (die == dieOne) {
                        byte usage = getDiceUsageAfterSingleRollMoveUseFirstDie(diceUsage);
                        moves[point][usage] = destination;
                        return;
                    }

                    byte usage = getDiceUsageAfterSingleRollMoveUseSecondDie(diceUsage);
                    moves[point][usage] = destination;
                    return;
                }
            }
        }

        byte point;
        int step;
        int end;
        // Otherwise each brick from the die's point outward is tried with each die that is still
        // free.
        if (color == 1) {
            point = (byte)(die - 1);
            step = 1;
            end = 6;
        } else {
            point = (byte)(23 - die + 1);
            step = -1;
            end = 17;
        }

        for(; point != end; point += step) {
            byte bearOffCount = 0;
            if (position[point][1] == color && position[point][0] > 0) {
                boolean hit = false;
                if (leftOfRoll[0] == 1 && validMove(position, color, point, dieOne, false, true)) {
                    byte destination = getDestination(color, point, dieOne);
                    byte usage = getDiceUsageAfterSingleRollMoveUseFirstDie(diceUsage);
                    moves[point][usage] = destination;
                    if (destination > 25) {
                        ++bearOffCount;
                    }

                    if (!hit) {
                        hit = canHitOpponent(position, color, destination);
                    }
                }

                if (leftOfRoll[1] == 1 && validMove(position, color, point, dieTwo, false, true)) {
                    byte destination = getDestination(color, point, dieTwo);
                    byte usage = getDiceUsageAfterSingleRollMoveUseSecondDie(diceUsage);
                    moves[point][usage] = destination;
                    if (destination > 25) {
                        ++bearOffCount;
                    }

                    if (!hit) {
                        canHitOpponent(position, color, destination);
                    }
                }

                // both dice bear the brick off: keep only the smaller die
                if (bearOffCount == 2) {
                    byte usage;
                    // With dieOne 5 and dieTwo 3, both bearing off from point 2, the dieOne column
                    // is cleared and the 3 remains.
                    if (dieOne > dieTwo) {
                        usage = getDiceUsageAfterSingleRollMoveUseFirstDie(diceUsage);
                    } else {
                        usage = getDiceUsageAfterSingleRollMoveUseSecondDie(diceUsage);
                    }

                    moves[point][usage] = -1;
                }
            }
        }

    }

    /**
     * Bear-off for a double follows the single-roll rule but records only one step. The column is
     * the usage code with one die fewer left, so with all four left it is column 0.
     */
    private static void handleBearOffDoubleRolls(byte[][] moves, byte[][] position, byte color, byte die, byte diceUsage) {
        boolean brickOnDiePoint = false;
        byte leftOfRoll = getLeftOfDoubleRoll(diceUsage);
        byte point;
        int step;
        int end;
        if (color == 1) {
            point = (byte)(die - 1);
            step = 1;
            end = 6;
        } else {
            point = (byte)(23 - die + 1);
            step = -1;
            end = 17;
        }

        for(; point != end; point += step) {
            if (position[point][1] == color && position[point][0] > 0) {
                brickOnDiePoint = true;
                break;
            }
        }

        if (!brickOnDiePoint) {
            byte lowerPoint;
            int lowerStep;
            int lowerEnd;
            if (color == 1) {
                lowerPoint = (byte)(die - 2);
                lowerStep = -1;
                lowerEnd = -1;
            } else {
                lowerPoint = (byte)(23 - die + 2);
                lowerStep = 1;
                lowerEnd = 24;
            }

            for(; lowerPoint != lowerEnd; lowerPoint += lowerStep) {
                if (position[lowerPoint][1] == color && position[lowerPoint][0] > 0) {
                    byte usage = getDiceUsageByLeftOfRoll((byte)(leftOfRoll - 1));
                    moves[lowerPoint][usage] = getDestination(color, lowerPoint, die);
                    return;
                }
            }
        }

        byte from;
        int fromStep;
        int fromEnd;
        if (color == 1) {
            from = (byte)(die - 1);
            fromStep = 1;
            fromEnd = 6;
        } else {
            from = (byte)(23 - die + 1);
            fromStep = -1;
            fromEnd = 17;
        }

        for(; from != fromEnd; from += fromStep) {
            if (position[from][1] == color && position[from][0] > 0) {
                byte source = from;
                if (validMove(position, color, source, die, false, true)) {
                    byte destination = getDestination(color, source, die);
                    byte usage = getDiceUsageByLeftOfRoll((byte)(leftOfRoll - 1));
                    moves[from][usage] = destination;
                }
            }
        }

    }

    /**
     * Reentry for a double. The brick enters from the bar and may continue with further dice, and
     * each step is stored in the bar's row.
     */
    private static void handleReenterDoubleRolls(byte[][] moves, byte[][] position, byte color, byte die, byte diceUsage) {
        boolean unused = false;
        int bar = color == 1 ? 25 : 24;
        boolean canMove = true;
        byte current = (byte)bar;
        boolean hit = false;
        byte leftOfRoll = getLeftOfDoubleRoll(diceUsage);

        // The chain stops at the first blocked step, after a hit, or when the remaining dice run
        // out.
        for(byte step = 0; step < leftOfRoll && canMove && !hit; ++step) {
            if (validMove(position, color, current, die, false, false)) {
                current = getDestination(color, current, die);
                byte usage = getDiceUsageByLeftOfRoll((byte)(leftOfRoll - step - 1));
                moves[bar][usage] = current;
                // With more than one brick on the bar, only the first entry is recorded, because
                // the other bricks must also enter before this one may go on.
                if (position[bar][0] > 1) {
                    return;
                }

                hit = canHitOpponent(position, color, current);
            } else {
                canMove = false;
            }
        }

    }

    /**
     * Reentry with two distinct dice. Each free die is tried from the bar, and column 4 holds the
     * move that uses both.
     */
    private static void handleReenterSingleRolls(byte[][] moves, byte[][] position, byte color, byte dieOne, byte dieTwo, byte diceUsage) {
        byte moved = 0;
        boolean hit = false;
        int bar = color == 1 ? 25 : 24;
        byte[] leftOfRoll = getLeftOfSingleRoll(diceUsage);
        if (leftOfRoll[0] == 1 && validMove(position, color, (byte)bar, dieOne, true, false)) {
            moved = 1;
            byte destination = getDestination(color, (byte)bar, dieOne);
            byte usage = getDiceUsageAfterSingleRollMoveUseFirstDie(diceUsage);
            moves[bar][usage] = destination;
            if (!hit) {
                hit = canHitOpponent(position, color, destination);
            }
        }

        if (leftOfRoll[1] == 1 && validMove(position, color, (byte)bar, dieTwo, true, false)) {
            moved = 1;
            byte destination = getDestination(color, (byte)bar, dieTwo);
            byte usage = getDiceUsageAfterSingleRollMoveUseSecondDie(diceUsage);
            moves[bar][usage] = destination;
            if (!hit) {
                hit = canHitOpponent(position, color, destination);
            }
        }

        // The combined entry needs both dice free, no hit from either single entry, at least one
        // single entry valid, and at most one brick on the bar.
        if (leftOfRoll[0] == 1 && !hit && leftOfRoll[1] == 1 && moved != 0 && position[bar][0] < 2 && validMove(position, color, (byte)bar, (byte)(dieOne + dieTwo), true, false)) {
            byte destination = getDestination(color, (byte)bar, (byte)(dieOne + dieTwo));
            moves[bar][4] = destination;
        }

    }

    /**
     * Normal play with a double. Each own point is followed through up to the remaining dice.
     */
    private static void handleNormalDoubleRolls(byte[][] moves, byte[][] position, byte color, byte die, byte diceUsage) {
        byte unused = 0;
        byte leftOfRoll = getLeftOfDoubleRoll(diceUsage);

        for(byte point = 0; point < 24; ++point) {
            if (position[point][1] == color && position[point][0] > 0) {
                boolean canMove = true;
                boolean hit = false;
                byte current = point;

                // Each step's destination is stored under the usage code left after it. For color
                // 2 with die 3 from point 5 and four dice left, the results are 8 in column 0, 11
                // in column 1, 14 in column 3 and 17 in column 4, unless a step is blocked or
                // hits.
                for(byte step = 0; step < leftOfRoll && canMove && !hit; ++step) {
                    if (validMove(position, color, current, die, false, false)) {
                        current = getDestination(color, current, die);
                        byte usage = getDiceUsageByLeftOfRoll((byte)(leftOfRoll - step - 1));
                        moves[point][usage] = current;
                        hit = canHitOpponent(position, color, current);
                    } else {
                        canMove = false;
                    }
                }
            }
        }

    }

    /**
     * Normal play with two distinct dice, for each own point on the board. Off-board destinations
     * are refused because bearingOff stays false.
     */
    private static void handleNormalSingleRolls(byte[][] moves, byte[][] position, byte color, byte dieOne, byte dieTwo, byte diceUsage) {
        byte[] leftOfRoll = getLeftOfSingleRoll(diceUsage);

        for(byte point = 0; point < 24; ++point) {
            boolean moved = false;
            boolean hit = false;
            boolean reentering = false;
            boolean bearingOff = false;
            if (position[point][1] == color && position[point][0] > 0) {
                if (leftOfRoll[0] == 1 && validMove(position, color, point, dieOne, reentering, bearingOff)) {
                    moved = true;
                    byte destination = getDestination(color, point, dieOne);
                    byte usage = getDiceUsageAfterSingleRollMoveUseFirstDie(diceUsage);
                    moves[point][usage] = destination;
                    if (!hit) {
                        hit = canHitOpponent(position, color, destination);
                    }
                }

                if (leftOfRoll[1] == 1 && validMove(position, color, point, dieTwo, reentering, bearingOff)) {
                    moved = true;
                    byte destination = getDestination(color, point, dieTwo);
                    byte usage = getDiceUsageAfterSingleRollMoveUseSecondDie(diceUsage);
                    moves[point][usage] = destination;
                    if (!hit) {
                        hit = canHitOpponent(position, color, destination);
                    }
                }

                // Column 4 gets the sum of both dice only when a single-die move succeeded,
                // neither single move hits, and both dice are still free.
                if (moved && !hit && leftOfRoll[0] == 1 && leftOfRoll[1] == 1 && validMove(position, color, point, (byte)(dieOne + dieTwo), reentering, bearingOff)) {
                    byte destination = getDestination(color, point, (byte)(dieOne + dieTwo));
                    moves[point][4] = destination;
                }
            }
        }

    }

    /**
     * A hit is possible only on a point holding exactly one brick of the other color.
     */
    private static boolean canHitOpponent(byte[][] position, byte color, byte point) {
        return position[point][0] == 1 && position[point][1] != color;
    }

    /**
     * Public access to getLeftOfDoubleRoll.
     */
    public static byte oldGetLeftOfDoubleRoll(byte diceUsage) {
        return getLeftOfDoubleRoll(diceUsage);
    }

    /**
     * Converts a double's usage code to the dice left: -1 gives 4, 0 gives 3, 1 gives 2, 3 gives
     * 1. Any other code, 4 included, gives 0.
     */
    private static byte getLeftOfDoubleRoll(byte diceUsage) {
        byte left = 0;
        switch(diceUsage) {
            case -1:
                left = 4;
                break;
            case 0:
                left = 3;
                break;
            case 1:
                left = 2;
                break;
            case 3:
                left = 1;
                break;
            default:
                left = 0;
        }

        return left;
    }

    /**
     * Inverse of getLeftOfDoubleRoll: 4, 3, 2, 1 left give -1, 0, 1, 3. Zero or any other count
     * gives 4.
     */
    private static byte getDiceUsageByLeftOfRoll(byte left) {
        byte usage = 0;
        switch(left) {
            case 1:
                usage = 3;
                break;
            case 2:
                usage = 1;
                break;
            case 3:
                usage = 0;
                break;
            case 4:
                usage = -1;
                break;
            default:
                usage = 4;
        }

        return usage;
    }

    /**
     * After using die two: from -1 (nothing used) the code becomes 2, and from 1 (die one used) it
     * becomes 4. -2 is returned for every other code.
     */
    private static byte getDiceUsageAfterSingleRollMoveUseSecondDie(byte diceUsage) {
        byte usage = 0;
        switch(diceUsage) {
            case -1:
                usage = 2;
                break;
            case 0:
            default:
                usage = -2;
                break;
            case 1:
                usage = 4;
        }

        return usage;
    }

    /**
     * After using die one: -1 becomes 1, and 2 (die two used) becomes 4. Every other code gives
     * -2.
     */
    private static byte getDiceUsageAfterSingleRollMoveUseFirstDie(byte diceUsage) {
        byte usage = 0;
        switch(diceUsage) {
            case -1:
                usage = 1;
                break;
            case 0:
            case 1:
            default:
                usage = -2;
                break;
            case 2:
                usage = 4;
        }

        return usage;
    }

    /**
     * Returns a pair of flags {die one free, die two free}. -1 gives both, 1 only die two, 2 only
     * die one, and any other code neither.
     */
    private static byte[] getLeftOfSingleRoll(byte diceUsage) {
        byte dieOneLeft = 0;
        byte dieTwoLeft = 0;
        switch(diceUsage) {
            case -1:
                dieOneLeft = 1;
                dieTwoLeft = 1;
                break;
            case 0:
            default:
                break;
            case 1:
                dieTwoLeft = 1;
                break;
            case 2:
                dieOneLeft = 1;
        }

        return new byte[]{dieOneLeft, dieTwoLeft};
    }
}
