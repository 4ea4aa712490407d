/*
 * Backgammon move generation and scoring over a position array of 28 {count, color} pairs. Indices
 * 0–23 are board points, 24 and 25 are the bars of colors 0 and 1, 26 and 27 are their borne-off
 * slots, and color -1 marks an empty point. Color 1 moves toward index 0 and color 0 toward 23.
 * getAvailableMoves picks one of six handlers: it asks whether the roll is a DoubleRoll, and
 * whether the side must re-enter from the bar, is bearing off or moves normally. Each handler
 * fills a fresh table indexed by source point, using the shared getDestination, validMove and
 * canHitOpponent.
 */
package com.nokia.mid.appl.bckg;

class RulesEngine
{
    /**
     * Private, so this class of only static members is never instantiated.
     */
    private RulesEngine()
    {
    }
    
    /**
     * Color 0 bears off into slot 26, so this is true only when that slot holds exactly 15 bricks.
     */
    public static boolean hasWhiteWon(byte[][] position) 
    {
        if (position[26][0] == 15) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Same test on slot 27, the off slot getDestination gives color 1.
     */
    public static boolean hasBlackWon(byte[][] position) 
    {
        if (position[27][0] == 15) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * Returns a new 26×5×3 table. The first index is the source point (0–23, or bar 24/25) and the
     * second is a move slot. The third holds {destination, die-one usage left, die-two usage left}
     * for single rolls, or {destination, usage left, unused} for doubles. Single rolls use slot 1
     * for die one, slot 2 for die two and slot 4 for both; doubles fill slots 0–4 in step order.
     */
    public static byte[][][] getAvailableMoves(Roll roll) 
    {
        byte[][][] availableMoves = new byte[26][5][3];
        
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        boolean isDoubleRoll = false;
        
        // Doubles are told apart by runtime type; every other roll is handled as a SingleRoll.
        if (roll instanceof DoubleRoll) 
        {
            isDoubleRoll = true;
        }
        
        // Filled with -1 before the early return, so an exhausted roll yields a table where every
        // entry means no move.
        invalidateAvailableMovesArray(availableMoves);
        
        if (roll.isExhausted())
        {
            return availableMoves;
        }
        
        // Bar re-entry comes first: while any brick of this color is on its bar, no bearing-off or
        // normal move is generated.
        if (bricksInBar(roll.getPosition(), roll.getColor())) 
        {
            // Reentering
            if (isDoubleRoll) 
            {
                handleReenterDoubleRolls(availableMoves, (DoubleRoll)roll);
            }
            else 
            {
                handleReenterSingleRolls(availableMoves, (SingleRoll)roll);
            }
        }
        else if (isBearingOff(position, color)) 
        {
            // Bearing off
            if (isDoubleRoll)
            {
                handleBearOffDoubleRolls(availableMoves, (DoubleRoll)roll);
            }
            else
            {
                handleBearOffSingleRolls(availableMoves, (SingleRoll)roll);
            }
        }
        else
        {
            // Normal case
            if (isDoubleRoll)
            {
                handleNormalDoubleRolls(availableMoves, (DoubleRoll)roll);
            }
            else
            {
                handleNormalSingleRolls(availableMoves, (SingleRoll)roll);
            }
        }
        return availableMoves;
    }
    
    /**
     * Picks one die to work with: the smaller, unless it is used up, then the larger. If no brick
     * of this color sits at or beyond that die's distance from off, the farthest brick below it is
     * borne off with that die and the method returns. Otherwise each brick at or beyond that
     * distance is tested against both usable dice.
     */
    private static void handleBearOffSingleRolls(byte[][][] availableMoves, SingleRoll roll) 
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte die1Usage = roll.getDieOneUsage();
        byte die1Value = roll.getDieOneValue();
        byte die2Usage = roll.getDieTwoUsage();
        byte die2Value = roll.getDieTwoValue();
        byte dieValueAbleToUse = (byte)Math.min(die1Value, die2Value);
        boolean higherBricksExists = false;
        
        // Example: die one 2 with usage 0 and die two 5; min gives 2, which matches die one and is
        // used, so the 5 is chosen.
        if (dieValueAbleToUse == die1Value && die1Usage == 0) 
        {
            dieValueAbleToUse = die2Value;
        }
        else if (dieValueAbleToUse == die2Value && die2Usage == 0) 
        {
            dieValueAbleToUse = die1Value;
        }
        
        // Are there bricks at a higher grid point than the dice roll value?
        if (color == 1)
        {
            // Point i is i+1 steps from off for color 1, so scanning from die-1 up to 5 checks
            // every point at least die steps away; die 4 checks points 3, 4 and 5.
            for (byte i = (byte)(dieValueAbleToUse - 1); i < 6; i++)
            {
                if (position[i][1] == color && position[i][0] > 0)
                {
                    higherBricksExists = true;
                    break;
                }
            }
        }
        else 
        {
            // Point i is 24-i steps from off for color 0, so walking from 24-die down to 18 covers
            // the same distances; die 4 checks points 20, 19 and 18.
            for (byte i = (byte)(23 - dieValueAbleToUse + 1); i > 17; i--)
            {
                if (position[i][1] == color && position[i][0] > 0)
                {
                    higherBricksExists = true;
                    break;
                }
            }
        }
        
        if (!higherBricksExists)
        {
            // First, try to move highest positioned bricks
            // Find a brick of given color, beginning from highest value
            byte start;
            byte end;
            int diff;
            
            if (color == 1) 
            {
                start = (byte)(dieValueAbleToUse - 2);
                end = -1;
                diff = -1;
            }
            else 
            {
                start = (byte)(23 - dieValueAbleToUse + 2);
                end = 24;
                diff = 1;
            }
            // Starts one step closer than the die and walks toward off, so the first brick found
            // is the farthest one; with die 1, start equals end and nothing is scanned.
            for (byte i = start; i != end; i += diff) 
            {
                if (position[i][1] == color && position[i][0] > 0)
                {
                    // The die overshoots the board here, so getDestination returns the off slot,
                    // 27 or 26.
                    byte dest = getDestination(color, i, dieValueAbleToUse);
                    
                    // The chosen die's usage drops to 0, and the other die's usage is copied
                    // through unchanged.
                    if (dieValueAbleToUse == die1Value) 
                    {
                        availableMoves[i][1][0] = dest;
                        availableMoves[i][1][1] = 0;
                        availableMoves[i][1][2] = die2Usage;
                    }
                    else 
                    {
                        availableMoves[i][2][0] = dest;
                        availableMoves[i][2][1] = die1Usage;
                        availableMoves[i][2][2] = 0;
                    }
                    // Return at once so only that farthest brick gets a move.
                    return;
                }
            }
        }

        // Try bearing off
        // Find a brick of given color
        byte start;
        byte end;
        int diff;
        
        // Reached when a brick sits at or beyond the chosen die's distance, or the lower scan
        // found none; only points at least that far from off are scanned here.
        if (color == 1) 
        {
            start = (byte)(dieValueAbleToUse - 1);
            end = 6;
            diff = 1;
        }
        else 
        {
            start = (byte)(23 - dieValueAbleToUse + 1);
            end = 17;
            diff = -1;
        }
        for (byte i = start; i != end; i += diff) 
        {
            int bricksResultedInOff = 0;
            boolean brickCanHitOpponent = false;
            
            // Be sure there is a brick
            if (position[i][1] == color && position[i][0] > 0)
            {
                // With isBearingOff true, validMove lets dest be an off slot but refuses an
                // overshooting die while a brick of this color sits farther out.
                if (die1Usage == 1 && validMove(position, color, i, die1Value, false, true)) 
                {
                    // Calculate destination
                    byte dest = getDestination(color, i, die1Value);
                    availableMoves[i][1][0] = dest;
                    availableMoves[i][1][1] = 0;
                    availableMoves[i][1][2] = die2Usage;
                    
                    // Destinations 26 and 27 are the off slots, so this counts how many dice would
                    // take this brick off.
                    if (dest > 25) 
                    {
                        bricksResultedInOff++;
                    }
                    if (!brickCanHitOpponent) 
                    {
                        // Check if moving this brick can hit any opponent bricks
                        brickCanHitOpponent = canHitOpponent(position, color, dest);
                    }
                }
                // Try to move using die two
                if (die2Usage == 1 && validMove(position, color, i, die2Value, false, true)) 
                {
                    // Calculate destination
                    byte dest = getDestination(color, i, die2Value);
                    availableMoves[i][2][0] = dest;
                    availableMoves[i][2][1] = die1Usage;
                    availableMoves[i][2][2] = 0;
                    
                    if (dest > 25) 
                    {
                        bricksResultedInOff++;
                        
                    }
                    if (!brickCanHitOpponent) 
                    {
                        // Check if moving this brick can hit any opponent bricks
                        brickCanHitOpponent = canHitOpponent(position, color, dest);
                    }
                }
                // Example: die one 5, die two 3, a color 1 brick on point 2 and none on 3–5. The 3
                // lands exactly on 27 and the 5 overshoots to 27, so the die-one entry is cleared
                // and only the smaller die is kept for that brick.
                if (bricksResultedInOff == 2) 
                {
                    // Both dice bear this brick off, keep only the move using the smaller die
                    if (die1Value > die2Value) 
                    {
                        availableMoves[i][1][0] = -1;
                        availableMoves[i][1][1] = -1;
                        availableMoves[i][1][2] = -1;
                    }
                    else 
                    {
                        availableMoves[i][2][0] = -1;
                        availableMoves[i][2][1] = -1;
                        availableMoves[i][2][2] = -1;
                    }
                }
            }
        }
    }
    
    /**
     * Same two-stage rule as the single-roll bear-off, using the one die value. The farthest brick
     * closer than that distance is offered alone if nothing sits at or beyond it; otherwise every
     * brick at or beyond it that validMove accepts is offered. Each move is a single step in slot
     * 0 with one usage consumed; no multi-step chains are built here.
     */
    private static void handleBearOffDoubleRolls(byte[][][] availableMoves, DoubleRoll roll) 
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieUsage = roll.getDieUsage();
        byte dieOneValue = roll.getDieOneValue();
        boolean higherBricksExists = false;
        
        // Are there bricks at a higher grid point than the dice roll value?
        byte start;
        byte end;
        int diff;
            
        if (color == 1) 
        {
            start = (byte)(dieOneValue - 1);
            end = 6;
            diff = 1;
        }
        else 
        {
            start = (byte)(23 - dieOneValue + 1);
            end = 17;
            diff = -1;
        }
        for (byte i = start; i != end; i += diff)
        {
            if (position[i][1] == color && position[i][0] > 0)
            {
                higherBricksExists = true;
                break;
            }
        }
        
        if (!higherBricksExists) 
        {
            // First, try to move highest positioned bricks
            // Find a brick of given color, beginning from highest value
            if (color == 1) 
            {
                start = (byte)(dieOneValue - 2);
                end = -1;
                diff = -1;
            }
            else 
            {
                start = (byte)(23 - dieOneValue + 2);
                end = 24;
                diff = 1;
            }
            for (byte i = start; i != end; i += diff) 
            {
                if (position[i][1] == color && position[i][0] > 0) 
                {
                    availableMoves[i][0][0] = getDestination(color, i, dieOneValue);
                    // The third element stays -1, since doubles track one shared usage count.
                    availableMoves[i][0][1] = (byte)(dieUsage - 1);
                    return;
                }
            }
        }
        
        // Try bearing off
        // Find a brick of given color
        
        if (color == 1) 
        {
            start = (byte)(dieOneValue - 1);
            end = 6;
            diff = 1;
        }
        else 
        {
            start = (byte)(23 - dieOneValue + 1);
            end = 17;
            diff = -1;
        }
        for (byte i = start; i != end; i += diff) 
        {
            // Be sure there is a brick
            if (position[i][1] == color && position[i][0] > 0)
            {
                if (validMove(position, roll.getColor(), i, roll.getDieOneValue(), false, true)) 
                {
                    // Calculate destination
                    byte dest = getDestination(color, i, roll.getDieOneValue());
                    availableMoves[i][0][0] = dest;
                    availableMoves[i][0][1] = (byte)(dieUsage - 1);
                }
            }
        }
    }
    
    /*
     * No need to check the die usage here, getAvailableMoves returns early for an exhausted roll.
     */
    private static void handleReenterDoubleRolls(byte[][][] availableMoves, DoubleRoll roll) 
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte dieUsage = roll.getDieUsage();
        boolean bricksBeingMoved = false;
        byte barGridPoint;
        
        if (roll.getColor() == 1) 
        {
            barGridPoint = 25;
        }
        else 
        {
            barGridPoint = 24;
        }
        
        byte idx = 0;
        byte dieUsed;
        byte dest;
        
        byte source = barGridPoint;
        // After the first step the source is a board point, which is why bricksInBar is passed as
        // false.
        for (dieUsed = 0; dieUsed < dieUsage && bricksBeingMoved == false; dieUsed++)
        {	
            if (validMove(position, roll.getColor(), source, roll.getDieOneValue(), false, false)) 
            {
            	dest = getDestination(color,source,roll.getDieOneValue());
                // Make the move
                availableMoves[barGridPoint][idx][0] = dest;
                availableMoves[barGridPoint][idx][1] = (byte)(dieUsage-dieUsed-1);
                
                // Record the same destination in the next slot as well
                if (dieUsed == 1)
                {
                    idx++;
                    availableMoves[barGridPoint][idx][0] = dest;
                    availableMoves[barGridPoint][idx][1] = (byte)(dieUsage-dieUsed-1);
                }
                
                // If there is more than one brick at the bar, no need to iterate through rest of the moves
                if (position[barGridPoint][0] > 1)
                {
                    return;
                }
                
                idx++;
                // Later steps start from the point just reached; position is not updated, so
                // validMove and canHitOpponent still see the board before the move.
                source = dest;
                if (canHitOpponent(position, color, source))
                {
                    bricksBeingMoved = true;
                }
            }
            else 
            {
                // A brick in the bar can't be moved anymore, break this
                break;
            }
        }
    }
    
    /**
     * From the bar, tests die one (slot 1), die two (slot 2) and, under conditions, their sum
     * (slot 4); bricksInBar true makes validMove reject any source but the bar.
     */
    private static void handleReenterSingleRolls(byte[][][] availableMoves, SingleRoll roll) 
    {
        boolean brickCanMove = false;
        boolean bricksBeingMoved = false;
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte barGridPoint;

        if (roll.getColor() == 1) 
        {
            barGridPoint = 25;
        }
        else 
        {
            barGridPoint = 24;
        }

        byte die1Usage = roll.getDieOneUsage();
        byte die1Value = roll.getDieOneValue();
        byte die2Usage = roll.getDieTwoUsage();
        byte die2Value = roll.getDieTwoValue();
        
        // Check die1
        if (die1Usage == 1 && validMove(position, color, barGridPoint, die1Value, true, false)) 
        {
            brickCanMove = true;
            // Calculate destination
            byte dest = getDestination(color, barGridPoint, die1Value);
            availableMoves[barGridPoint][1][0] = dest;
            availableMoves[barGridPoint][1][1] = 0;
            availableMoves[barGridPoint][1][2] = die2Usage;
            if (!bricksBeingMoved) 
            {
                bricksBeingMoved = canHitOpponent(position, color, dest);
            }
        }
        // Check die2
        if (die2Usage == 1 && validMove(position, color, barGridPoint, die2Value, true, false)) 
        {
            brickCanMove = true;
            // Calculate destination
            byte dest = getDestination(color, barGridPoint, die2Value);
            availableMoves[barGridPoint][2][0] = dest;
            availableMoves[barGridPoint][2][1] = die1Usage;
            availableMoves[barGridPoint][2][2] = 0;
            if (!bricksBeingMoved) 
            {
                bricksBeingMoved = canHitOpponent(position, color, dest);
            }
        }
        // The sum is considered only when both dice are unused, at least one single die entered,
        // and neither single entry lands on a lone opponent brick.
        if (die1Usage == 1 && !bricksBeingMoved && die2Usage == 1 && brickCanMove) 
        {
            // Check die1 + die2
            if (position[barGridPoint][0] < 2 && validMove(position, color, barGridPoint, (byte)(die1Value + die2Value), true, false)) 
            {
                // Calculate destination
                byte dest = getDestination(color, barGridPoint, (byte)(die1Value + die2Value));
                availableMoves[barGridPoint][4][0] = dest;
                availableMoves[barGridPoint][4][1] = 0;
                availableMoves[barGridPoint][4][2] = 0;
            }
        }
    }
    
    /**
     * For every point holding this color, walks one brick forward up to dieUsage steps of the die
     * value. It stops at the first invalid step or after landing on a lone opponent brick. With
     * dieUsage 4 the slots hold 1 step (3 left), 2 steps twice (2 left), 3 steps (1 left) and 4
     * steps (0 left).
     */
    private static void handleNormalDoubleRolls(byte[][][] availableMoves, DoubleRoll roll) 
    {
        byte[][]  position = roll.getPosition();
        byte color = roll.getColor();
        byte dieUsage = roll.getDieUsage();
        byte source;
        byte dest;
        
        int slot = 0;
        byte dieUsed;
        
        for (source = 0; source < 24; source++)
        {
            // slot restarts at 0 because each source point owns its own row of the table.
            slot=0;
            if (position[source][1] == color && position[source][0] > 0)
            {
                boolean bricksBeingMoved = false;
                byte from = source;
                // There is a brick of given color
                for (dieUsed = 0; 
                     dieUsed < dieUsage && bricksBeingMoved == false; 
                     dieUsed++)
                {
                    // isBearingOff false makes validMove reject any step that would leave the
                    // board.
                    if (validMove(position, roll.getColor(), from, roll.getDieOneValue(), false, false)) 
                    {
                        dest = getDestination(color, from, roll.getDieOneValue());
                        // Make the move
                        availableMoves[source][slot][0] = dest;
                        availableMoves[source][slot][1] = (byte)(dieUsage-dieUsed-1);
                        
                        // Record the same destination in the next slot as well
                        if (dieUsed == 1)
                        {
                            slot++;
                            availableMoves[source][slot][0] = dest;
                            availableMoves[source][slot][1] = (byte)(dieUsage-dieUsed-1);
                        }
                        
                        slot++;
                        from = dest;
                        if (canHitOpponent(position, color, from))
                        {
                            bricksBeingMoved = true;
                        }
                    }
                    else 
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * For each point with a brick of this color, offers die one in slot 1, die two in slot 2 and,
     * when allowed, the sum in slot 4; each entry records the die usages left after that move.
     */
    private static void handleNormalSingleRolls(byte[][][] availableMoves, SingleRoll roll) 
    {
        byte[][] position = roll.getPosition();
        byte color = roll.getColor();
        byte die1Usage = roll.getDieOneUsage();
        byte die1Value = roll.getDieOneValue();
        byte die2Usage = roll.getDieTwoUsage();
        byte die2Value = roll.getDieTwoValue();
        byte dest;
        
        for (byte i = 0; i < 24; i++) 
        {
            boolean bricksBeingMoved = false;
            boolean brickCanHitOpponent = false;
            // Be sure there is a brick
            if (position[i][1] == color && position[i][0] > 0)
            {
                // Be sure die1 is usable
                if (die1Usage == 1 && validMove(position, color, i, die1Value, false, false)) 
                {
                    // Calculate destination
                    dest = getDestination(color, i, die1Value);
                    availableMoves[i][1][0] = dest;
                    availableMoves[i][1][1] = 0;
                    availableMoves[i][1][2] = die2Usage;
                    bricksBeingMoved = true;
                    if (!brickCanHitOpponent) 
                    {
                        // Check if moving this brick can hit any opponent bricks
                        brickCanHitOpponent = canHitOpponent(position, color, dest);
                    }
                }
                // Try to move using die two
                if (die2Usage == 1 && validMove(position, color, i, die2Value, false, false)) 
                {
                    // Calculate destination
                    dest = getDestination(color, i, die2Value);
                    availableMoves[i][2][0] = dest;
                    availableMoves[i][2][1] = die1Usage;
                    availableMoves[i][2][2] = 0;
                    bricksBeingMoved = true;
                    if (!brickCanHitOpponent) 
                    {
                        // Check if moving this brick can hit any opponent bricks
                        brickCanHitOpponent = canHitOpponent(position, color, dest);
                    }
                }
                // Try to move using die1 + die2
                if (bricksBeingMoved == true && !brickCanHitOpponent) 
                {
                    if (die1Usage == 1 && die2Usage == 1 && validMove(position, color, i, (byte)(die1Value + die2Value), false, false)) 
                    {
                        // Calculate destination
                        dest = getDestination(color, i, (byte)(die1Value + die2Value));
                        availableMoves[i][4][0] = dest;
                        availableMoves[i][4][1] = 0;
                        availableMoves[i][4][2] = 0;
                    }
                }
            }
        }
    }

    /**
     * True when no brick of this color is outside its home points (0–5 for color 1, 18–23 for
     * color 0) and its bar is empty; bricks already off do not matter.
     */
    public static boolean isBearingOff(byte[][] position, byte color) 
    {
        boolean isBearingOff = true;
        
        // Check if any bricks are outside the home section
        if (color == 1) 
        {
            for (int i = 6; i < 24; i++) 
            {
                if (position[i][1] == color && position[i][0] > 0)
                {
                    isBearingOff = false;
                    break;
                }
            }
            //Check if any bricks are on bar
            if (position[25][0] > 0) 
            {
                isBearingOff = false;
            }
        }
        else 
        {
            for (int i = 0; i < 18; i++)
            {
                if (position[i][1] == color && position[i][0] > 0)
                {
                    isBearingOff = false;
                    break;
                }
            }
            //Check if any bricks are on bar
            if (position[24][0] > 0)
            {
                isBearingOff = false;
            }
        }        
        return isBearingOff;
        
    }
    
    /**
     * Color 1 counts down and color 0 counts up. Passing the board edge returns the off slot 27 or
     * 26, and from a bar the die value is mapped onto the board. Examples: color 1 from 3 with a 5
     * gives 27; color 0 from 20 with a 4 gives 26; color 0 from 19 with a 4 gives 23.
     */
    public static byte getDestination(byte color, byte source, byte dieValue) 
    {
        byte dest;
        if (color == 1) 
        {
            // Check for passing the 'off bucket' grid point
            if (source - dieValue < 0) 
            {
                dest = 27;
            }
            // Check if we're moving from the bar
            else if (source == 25) 
            {
                // For color 1, a 6 lands on 18 and a 1 on 23.
                dest = (byte)(24 - dieValue);  // Align the 'bar' grid point to the board so dest can be found
            }
            else 
            {
                dest = (byte)(source - dieValue);
            }
        }
        else 
        {
            // Check if we're moving from the bar
            if (source == 24) 
            {
                // For color 0, a 1 lands on point 0 and a 6 on point 5.
                dest = (byte)(dieValue - 1);  // Align the 'bar' grid point to the board so dest can be found
            }
            // Check for passing the 'off bucket' grid point
            else if (source + dieValue > 23) 
            {
                dest = 26;
            }
            else 
            {
                dest = (byte)(source + dieValue);
            }
        }
        return dest;
    }
    
    /**
     * Checks in order. A source past 25 is rejected, as is any non-bar source while bricks wait on
     * the bar, and an off-board destination unless bearing off. The destination is accepted if it
     * is empty, already this color's, or holds exactly one brick of another color. When bearing
     * off, an overshooting die is then refused while a brick of this color sits farther out.
     */
    public static boolean validMove(byte[][] position, byte color, byte source, byte dieValue, boolean bricksInBar, boolean isBearingOff)
    {
        boolean validMove = false;
        byte dest;
        if (source > 25)
        {
            return false;
        }
        if (bricksInBar && (color == 1 && source != 25 || color == 0 && source != 24))
        {
            return false;
        }
       
        dest =  getDestination(color,source,dieValue);
        
        // If bearing off, standard moves are not allowed
        if (!isBearingOff && dest > 25)
        {
            return false;
        }
       
        // A color field of -1 marks an open point.
        if (color == position[dest][1] || position[dest][1] == -1 ) 
        {
            validMove = true;
        }
        else 
        {
            if (position[dest][0] == 1)
            {
                validMove = true;
            }
        }
        if (isBearingOff) 
        {
            if (color == 1) 
            {
                // If no higher positioned bricks exists, bearing off is allowed
                // Otherwise this brick can't be taken off
                if (source - dieValue < -1) 
                {
                    for (int i = source + 1; i < 6; i++) 
                    {
                        if (position[i][1] == color && position[i][0] > 0)
                        {
                            return false;
                        }
                    }
                }
            }
            else 
            {
                // If no higher positioned bricks exists, bearing off is allowed
                // Otherwise this brick can't be taken off
                if (source + dieValue > 24) 
                {
                    for (int i = source - 1; i > 17; i--) 
                    {
                        if (position[i][1] == color && position[i][0] > 0)
                        {
                            return false;
                        }
                    }
                }
            }
        }
        return validMove;
    }

    /**
     * Sets every entry to -1, the value all handlers read as no move, whatever the array's shape.
     */
    public static void invalidateAvailableMovesArray(byte[][][] movesArray)
    {
        for (int i = 0; i < movesArray.length; i++) 
        {
            for (int j = 0; j < movesArray[i].length; j++) 
            {
                for (int k = 0; k < movesArray[i][j].length; k++) 
                {
                    movesArray[i][j][k] = -1;
                }
            }
        }
    }
    
    /**
     * Looks only at the count on this color's bar, 25 for color 1 and 24 otherwise.
     */
    public static boolean bricksInBar(byte[][] position, byte color) 
    {
        byte barGridPoint;
        if (color == 1) 
        {
            barGridPoint = 25;
        }
        else 
        {
            barGridPoint = 24;
        }
        if (position[barGridPoint][0] > 0) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }
    
    /**
     * True only for exactly one brick of another color at dest; empty points hold 0 and never
     * qualify. Handlers use it to end chains and to suppress combined moves.
     */
    private static boolean canHitOpponent(byte[][] position, byte color, byte dest) 
    {
        if (position[dest][0] == 1 && position[dest][1] != color) 
        {
            return true;
        }
        else 
        {
            return false;
        }
    }

    /**
     * Multiplier for the losing side color. It is 1 unless the opponent has all 15 bricks off and
     * color has none off. Otherwise it is 2, or 3 if any of color's bricks remain on its bar or in
     * the opponent's home points (18–23 for color 1, 0–5 for color 0). Example: color 0 with
     * nothing off and a brick on point 3 gives 3.
     */
    public static byte loosingGamePointFactor(byte[][] position, byte color)
    {
        byte multiplyBy = 1;
        
        // Opponent has not borne off all bricks?
        if (color == 1 && position[26][0] != 15)
        {
            return multiplyBy;
        }
        if (color == 0 && position[27][0] != 15)
        {
            return multiplyBy;
        }
        // Player has borne off bricks?
        if (color == 1 && position[27][0] > 0)
        {
            return multiplyBy;
        }
        if (color == 0 && position[26][0] > 0)
        {
            return multiplyBy;
        }
        
        // Bricks on bar or in the opponent's home board raise the factor to 3
        multiplyBy = 2;
        
        // Find player's bricks
        if (color == 1)
        {
            // Are they on the opponent's home board section
            for (int i = 23; i > 17; i--)
            {
                if (position[i][0] > 0 && position[i][1] == color)
                {
                    multiplyBy = 3;
                }
            }
            // Or on the bar
            if (position[25][0] > 0
                && position[25][1] == color)
            {
                multiplyBy = 3;
            }
        }
        else
        {
            // Are they on the opponent's home board section
            for (int i = 0; i < 6; i++)
            {
                if (position[i][0] > 0 && position[i][1] == color)
                {
                    multiplyBy = 3;
                }
                // Or on the bar
                if (position[24][0] > 0
                    && position[24][1] == color)
                {
                    multiplyBy = 3;
                }
            }
        }
        return multiplyBy;
    }

    /**
     * Builds a new array on each call, so callers may change it. Color 0 has 2 on point 0, 5 on
     * 11, 3 on 16 and 5 on 18; color 1 has 5 on 5, 3 on 7, 5 on 12 and 2 on 23, giving 15 each.
     * Bars and off slots start empty.
     */
    public static byte[][] getStartPosition()
    {
        return new byte[][] {   {2,0},  {0,-1}, {0,-1}, {0,-1}, {0,-1}, {5,1},  {0,-1},
                                {3,1},  {0,-1}, {0,-1}, {0,-1}, {5,0},  {5,1},  {0,-1},
                                {0,-1}, {0,-1}, {3,0},  {0,-1}, {5,0},  {0,-1}, {0,-1},
                                {0,-1}, {0,-1}, {2,1},  {0,-1}, {0,-1}, {0,-1}, {0,-1}  };
    }
}
