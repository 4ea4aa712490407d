/*
 * Draws one player's panel: background, name, face frame and bank digits, then each dealt card in
 * its slot. When redealMode is 1, each card gets a numbered tag, and the tag equal to the static
 * selectedIndex is drawn in yellow. All drawing goes through the static graphics field, which
 * PokerCanvas sets at the start of every paint.
 */
package com.nokia.mid.appl.casino.poker;

import com.nokia.mid.appl.casino.common.GameUtil;
import com.nokia.mid.appl.casino.common.GraphicsAssets;

public final class CardRenderer extends GraphicsAssets
{

	public CardRenderer()
	{
		selectedIndex = 1;
	}

	public static void drawPlayerPanel(Player2 player)
	{
		graphics.setClip(player.x, player.y, 100, 50);
		drawImage(player.x, player.y, 38, 0);
		graphics.setColor(255, 255, 255);
		graphics.setFont(GameUtil.smallFont);
		drawText(player.name, player.x + 45, player.y + 10 + GameUtil.offset, 0);
		
		drawFrame(player.x + 4, player.y + 4, player.faceId, player.statusIcon, 0);
		drawNumbers(player.bank + "", player.x + 42, player.y + 29, true);
		int i = player.x + 14;
		for (int j = 0; j < 5; j++)
		{
			Card card = player.cards[j];
			if (!card.dealt)
				continue;
			// PokerGame.dealerSeat is used here as the gap between slots; with a value of 16, the
			// third card (j = 2) sits at x + 14 + 32.
			int k = i + PokerGame.dealerSeat * j;
			int l = player.y - 36;
			// Tags are 1-based, to match selectedIndex.
			int i1 = j + 1;
			CardRenderer.drawCard(k, l, player.cards[j]);
			if (player.redealMode == 1)
			{
				int j1 = k;
				int k1 = l - 24;
				drawImage(j1, k1, 39, 0);
				drawLabel(i1 + "", j1 + 6, k1 + 4);
			}
		}

		if (player.winner)
			drawImage(player.x + 123, player.y + 25, 31, 0);
	}

	private static void drawLabel(String s, int i, int j)
	{
		// The tag's text is parsed back to a number to compare it with the selection.
		if (selectedIndex == Integer.parseInt(s))
			graphics.setColor(255, 255, 36);
		else
			graphics.setColor(255, 255, 255);
		drawText(s, i, j, 0);
	}

	public static void setSelected(int i)
	{
		selectedIndex = i;
	}

	public static int getSelected()
	{
		return selectedIndex;
	}

	private static void drawCard(int i, int j, Card card)
	{
		if (!card.dealt)
			return;
		// The animated y is used only for this draw, and each frame starts again from the panel's
		// base y.
		j = card.animate(j);
		int k = 2;
		drawFrame(i + 1, j + 1, 34, card.phase, 0);
		drawFrame(i, j, 5, card.phase, 0);
		// Rank and suit are drawn only at phase 1, so during the flip's first half just the card
		// back shows.
		if (card.phase != 1)
			return;
		// The first two suit blocks (suit 0 and 13) take their rank images from set 3, and the
		// others from set 2.
		if (card.suit == 13 || card.suit == 0)
			k++;
		drawFrame(i + 1, j + 2, k, card.rank, 0);
		drawFrame(i + 8, j + 20, 4, card.rowIndex, 0);
	}

	public static int selectedIndex;

}
