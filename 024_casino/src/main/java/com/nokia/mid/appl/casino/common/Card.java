/*
 * Models a card drawn without repeats from a 52-card deck whose used indices live in the static
 * usedCards list, which resetDeck must create before the first draw. Each card also carries a
 * short slide animation, armed by startSlide and stepped by offsetPosition.
 */
package com.nokia.mid.appl.casino.common;

import java.util.Vector;

public class Card {	
	public int cardIndex;
	public static Vector usedCards;
	public short suit;
	public short suitOffset;
	public short rankIndex;
	public int rank;
	public boolean active = false;
	public short phase = 0;
	private int slideDistance;
	private int delayFrames;

	public Card() {
		cardIndex = -1;
		suit = -1;
		rankIndex = -1;
		rank = -1;
		active = false;
		phase = 0;
		slideDistance = 0;
	}

	public static void resetDeck() {
		usedCards = new Vector();
	}

	public void startSlide(int frames) {
		slideDistance = 1;
		delayFrames = frames;
	}

	public boolean isAnimating() {
		if (!active || (phase != 1 && slideDistance <= 0)) {
			return false;
		}
		return true;
	}

	public int offsetPosition(int x) {
		if (slideDistance <= 0) {
			return x;
		}
		if (delayFrames > 0) {
			delayFrames--;
			return x;
		}
		
		// The offset uses the distance from before this frame's update, so after startSlide(0) the
		// offsets run 1, 4, 7, 10, 7, 4, 1, then 0.
		int distance = x - slideDistance;
		
		if (phase == 0) {
			//animating slide-in
			slideDistance += 3;
			
			if (slideDistance >= 8) {
				// reached full offset
				phase = 1;
			}
		} else {
			//sliding back
			slideDistance -= 3;
		}
		return distance;
	}

	public void draw() {

		// choose card
		cardIndex = GameUtil.pickUnusedIndex(0, 52, usedCards);
		usedCards.addElement("" + cardIndex);

		// Rank 1 is raised to 14. For example, index 27 gives rankIndex 1, rank 2, suit 2 and
		// suitOffset 26.
		rankIndex = (short) (cardIndex % 13);
		rank = rankIndex + 1;
		if (rank == 1) {
			rank = 14;
		}

		suitOffset = 39;
		suit = 3;
		if (cardIndex < 13) {
			suitOffset = 0;
			suit = 0;
		} else if (cardIndex < 26) {
			suitOffset = 13;
			suit = 1;
		} else if (cardIndex < 39) {
			suitOffset = 26;
			suit = 2;
		}
	}
}
