/*
 * Static drawing helpers for the poker table, which draw through the inherited graphics field;
 * that field must be set before any call. drawPlayer paints a seat's panel, name, face, bank and
 * up to five flagged cards. In mode 1 it also numbers each card above it, with the label matching
 * selectedIndex drawn in yellow.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.CardGraphics;
import com.nokia.mid.appl.casino.common.GameUtil;

public class HandRenderer extends CardGraphics
{

	public static int selectedIndex;

	public HandRenderer()
	{
		selectedIndex = 1;
	}
    public static void drawCard(int x, int y, Card card)
    {
        if(card.flagged)
        {
            // The card is shifted by its current bounce step. Rank and suit are drawn only once
            // damage reaches 1; before that only the card body frame for damage 0 appears.
            y = card.applyDrag(y);
            drawRotatedImage(x + 1, y + 1, 0x22, card.damage, 0);
            drawRotatedImage(x, y, 5, card.damage, 0);
            if(card.damage == 1)
            {
                int i = 2;
                // Base values 0 and 13 (suits 0 and 1) take their rank glyph from image set 3, and
                // the other suits take it from set 2.
                if(card.baseValue == 13 || card.baseValue == 0)
                    i = 3;
                drawRotatedImage(x + 1, y + 2, i, card.rank, 0);
                drawRotatedImage(x + 8, y + 20, 4, card.suit, 0);
            }
        }
    }

    public static void drawPlayer(Player2 player)
    {
        graphics.setClip(player.posX, player.posY, 100, 50);
        drawImageAt(player.posX, player.posY, 38, 0);
        graphics.setColor(255, 255, 255);
        graphics.setFont(GameUtil.smallFont);
        drawText(player.name, player.posX + 45, player.posY + 6, 0);
        drawRotatedImage(player.posX + 4, player.posY + 4, player.faceId, player.phase, 0);
        drawNumber("" + player.bank, player.posX + 42, player.posY + 29, true);
        int x = player.posX + 14;
        for(int hand = 0; hand < 5; hand++)
            if(player.cards[hand].flagged)
            {
                // Cards are spaced PokerGameController.centerX apart and placed 36 pixels above
                // the panel, and the mode 1 label sits 24 pixels above the card.
                int cardX = x + PokerGameController.centerX * hand;
                int cardY = player.posY - 36;
                int label = hand + 1;
                drawCard(cardX, cardY, player.cards[hand]);
                if(player.mode == 1)
                {
                    int labelX = cardX;
                    int labelY = cardY - 24;
                    drawImageAt(labelX, labelY, 0x27, 0);
                    drawLabel("" + label, labelX + 6, labelY + 4);
                }
            }

        if(player.dealt)
            drawImageAt(player.posX + 81, player.posY + 26, 0x1f, 0);
    }

    // Draws a card number, highlighted when it is the selected one
    public static void drawLabel(String text, int x, int y)
    {
        // text must parse as an int, as it does for the numbers 1 to 5 built in drawPlayer.
        if (selectedIndex == Integer.parseInt(text))
        {
            graphics.setColor(255, 255, 36);
            drawText(text, x, y, 0);
        }
        else
        {
            graphics.setColor(255, 255, 255);
            drawText(text, x, y, 0);
        }
    }

    public static void setSelectedIndex(int i)
    {
        selectedIndex = i;
    }

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }
}
