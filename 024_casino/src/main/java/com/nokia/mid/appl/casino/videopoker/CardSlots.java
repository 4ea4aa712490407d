/*
 * Keeps animation and hold state for nine fixed screen slots in static arrays shared by every
 * instance. A slotDirection of 1 draws a slot lit, and -1 hides it or dims it. tickSlots, run once
 * per update, advances each slot's timed effect: it either blinks the slot or shows or hides it
 * after a countdown. drawSlots then paints the result. Slots 1 to 5, whose kind is 0, carry a hold
 * status: 3 free, 5 held, or 4 after releaseHolds.
 */
package com.nokia.mid.appl.casino.videopoker;

import com.nokia.mid.appl.casino.Localizer;

class CardSlots
{

    public CardSlots()
    {
        // Though this is an instance constructor, it resets the shared static arrays, so each new
        // CardSlots clears every slot.
        for(int i = 0; i < 9; i++)
        {
            slotEffect[i] = -1;
            slotTimer[i] = 0;
            slotStatus[i] = 3;
            slotDirection[i] = -1;
        }

    }

    public static boolean isHeld(int index)
    {
        if(slotStatus[index] == 5)
            return true;
        else
            return false;
    }

    public static void expandSlot(int index)
    {
        slotEffect[index] = -1;
        slotDirection[index] = 1;
    }

    public static void resetSlot(int index)
    {
        slotDirection[index] = -1;
        slotEffect[index] = -1;
    }

    public static void toggleHold(int index)
    {
        if(slotStatus[index] == 5)
            slotStatus[index] = 3;
        else
            slotStatus[index] = 5;
    }

    public static void releaseHolds()
    {
        // Only slots 1 to 5 carry holds. A held slot becomes 4, which still gets the hold frame
        // but no label text.
        for(int i = 1; i < 6; i++)
            if(slotStatus[i] == 5)
                slotStatus[i] = 4;

    }

    public static void clearHolds()
    {
        for(int i = 1; i < 6; i++)
            slotStatus[i] = 3;

    }

    public static void startSlotAnim(int index, int type, int delay)
    {
        slotEffect[index] = type;
        slotTimer[index] = delay;
        // The countdown effects set a starting look: 40 shows the slot until it hides, and 50
        // hides it until it appears.
        if(type == 40)
            slotDirection[index] = 1;
        if(type == 50)
            slotDirection[index] = -1;
    }

    public static void flipSlotDirection(int index)
    {
        slotDirection[index] = -slotDirection[index];
    }

    public static void resetAllSlots()
    {
        for(int i = 0; i < 9; i++)
            resetSlot(i);

    }

    public static void tickSlots()
    {
        for(int i = 0; i < 9; i++)
        {
            if(slotEffect[i] == -1)
                continue;
            slotTimer[i]++;
            // The blink effects 30, 10 and 20 flip the slot every 8, 2 and 4 ticks. The starting
            // delay offsets the phase, so slots can blink out of step.
            switch(slotEffect[i])
            {
            case 30:
                if(slotTimer[i] % 8 == 0)
                    flipSlotDirection(i);
                break;

            case 40:
                // The timer rises by one and then falls by two, a net drop of one per tick. A
                // delay of 3 ends the effect on the third tick, and a delay of 0 on the first.
                slotTimer[i] -= 2;
                if(slotTimer[i] <= 0)
                {
                    resetSlot(i);
                    slotEffect[i] = -1;
                }
                break;

            case 50:
                slotTimer[i] -= 2;
                if(slotTimer[i] <= 0)
                {
                    expandSlot(i);
                    slotEffect[i] = -1;
                }
                break;

            case 10:
                if(slotTimer[i] % 2 == 0)
                    flipSlotDirection(i);
                break;

            case 20:
                if(slotTimer[i] % 4 == 0)
                    flipSlotDirection(i);
                break;
            }
        }

    }

    public static void drawSlots()
    {
        for(int i = 0; i < 9; i++)
        {
            // A slot with a nonzero kind is drawn with the CardRenderer image of that index. Kinds
            // 4, 16 and 1 also get a label on top.
            if(slotDirection[i] == 1 && slotKinds[i] != 0)
            {
                int x = slotPositions[i * 2];
                int y = slotPositions[i * 2 + 1];
                CardRenderer.drawImageAt(x, y, slotKinds[i]);
                if(slotKinds[i] == 4)
                    CardRenderer.drawShadowText(fourText, x + 8, y + 6);
                if(slotKinds[i] == 16)
                    CardRenderer.drawShadowText(holdText, x + 8, y + 6);
                else
                if(slotKinds[i] == 1)
                    CardRenderer.drawShadowText(oneText, x + 8, y + 6);
            }
            if(slotKinds[i] != 0)
                continue;
            // A held slot shows image 8 when lit and image 7 otherwise. A free slot shows image 6,
            // and only when lit.
            if(slotStatus[i] == 5 || slotStatus[i] == 4)
            {
                CardRenderer.drawImageAt(slotPositions[i * 2], slotPositions[i * 2 + 1], slotDirection[i] != 1 ? 7 : 8);
                if(slotStatus[i] == 5)
                {
                    int x = slotPositions[i * 2] + 5;
                    int y = slotPositions[i * 2 + 1] + 8;
                    CardRenderer.drawShadowText(Localizer.getString(65), x, y);
                }
            } else
            if(slotDirection[i] == 1)
                CardRenderer.drawImageAt(slotPositions[i * 2], slotPositions[i * 2 + 1], 6);
        }

    }

    public static int slotEffect[] = new int[9];
    public static int slotTimer[] = new int[9];
    public static int slotStatus[] = new int[9];
    public static int slotDirection[] = new int[9];
    public static String holdText;
    public static String oneText;
    public static String fourText;
    /**
     * One x, y pair per slot.
     */
    private static final int slotPositions[] = {
        14, 68, 6, 188, 52, 188, 98, 188, 144, 188, 
        190, 188, 184, 248, 2, 291, 140, 291
    };
    /**
     * CardRenderer image index for each slot, where 0 marks a hold slot.
     */
    private static final int slotKinds[] = {
        10, 0, 0, 0, 0, 0, 4, 16, 1
    };

    static 
    {
        // The labels are looked up once, when the class loads.
        holdText = Localizer.getString(18);
        oneText = Localizer.getString(17);
        fourText = Localizer.getString(39);
    }
}
