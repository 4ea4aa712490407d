package com.nokia.mid.appl.casino.videopoker;

/**
 *	This class represents a card in a deck of cards
 */
final class Card {
	private int value;
	
	public Card(int value) {
		this.value = value;
	}
	public final int suit( ) {
		// Values 0 to 51 map to suits 0 to 3 and ranks 2 to 14, with 14 being the ace. Value 25 is
		// suit 1, rank 14.
		return value / 13;
	}
	public final int rank( ) {
		return (value % 13) + 2;
	}
	
	public final String toString( ) {
		String name = "";
		
		switch( rank( ) ){
			case 11: // Jack
				name += "J";
				break;
			case 12: // Queen
				name += "Q";
				break;
			case 13: // King
				name += "K";
				break;
			case 14: // Ace
				name += "A";
				break;
			default:
				name += "" + rank( );
		}
		
		name += " of ";
		
		switch( suit( ) ){
			case 0: // Clubs
				name += "C";
				break;
			case 1: // Spades
				name += "S";
				break;
			case 2: // Diamonds
				name += "D";
				break;
			case 3: // Hearts
				name += "H";
				break;
		}
		
		return name;
	}
	
	// Draw the card
	public final void render(int cardIndex) {
		
		// Card slots are 47 px apart, starting at x 2.
		int x = 2 + cardIndex * 47, y = 106;
		
		// Values below 26 (suits 0 and 1) use the black card art. The others use the red card art.
		if(value < 26) {
			CardRenderer.drawCell(x, y, 3, 0);
		}
		else {
			CardRenderer.drawCell(x, y, 3, 1);
		}
		
		x += 3;
		y += 3;
		
		// Draw number
		CardRenderer.drawCell(x, y, (value < 26) ? 2 : 14, rank()-2);
		
		x += 4;
		y += 30;

		// Draw suit
		CardRenderer.drawCell(x,y,15,suit());
	}
}
