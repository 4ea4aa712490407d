/*
 * Draws sprite-sheet cells, whole images, digit strings and bold text onto one shared Graphics
 * context, and defines the key codes and image slots. The constructor loads the sheets and
 * computes each cell's width as image width divided by that slot's column count. drawCell and
 * drawFrame clip to one cell and shift the image so only the chosen cell shows. The constructor
 * must run before the cell draws, and setGraphics before any draw; the canvas sets it on every
 * paint.
 */
package com.nokia.mid.appl.casino.videopoker;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *	Draws custom graphics
 */
final class GraphicsUtil {
	/**
	 * Digit keys equal their character codes, so key minus KEY_NUM0 gives the digit's value.
	 */
	public static final int KEY_NUM0 = 		'0';
	public static final int KEY_NUM1 = 		'1';
	public static final int KEY_NUM5 = 		'5';
	public static final int KEY_NUM7 = 		'7';
	public static final int KEY_NUM8 = 		'8';
	public static final int KEY_NUM9 = 		'9';
	public static final int KEY_ENTER = 	-5;
	public static final int KEY_UP = 		-1;
	public static final int KEY_DOWN = 		-2;
	public static final int RIGHT_SOFT_KEY = -7;
	public static final int LEFT_SOFT_KEY = -6;
	
	// Image indices
	public static final int INDEX_BACKGROUND = 0;
	public static final int INDEX_YELLOW = 1;
	public static final int INDEX_BLACKCARDVALUES = 2;
	public static final int INDEX_CARDS = 3;
	public static final int INDEX_BLUE = 4;
	public static final int INDEX_HOLDGREEN = 6;
	public static final int INDEX_HOLDRED_DIM = 7;
	public static final int INDEX_HOLDRED_LIT = 8;
	public static final int INDEX_MESSAGES = 10;
	public static final int INDEX_NUMBERS = 12;
	public static final int INDEX_REDCARDVALUES = 14;
	public static final int INDEX_SUITS = 15;
	
	/**
	 * Slots with no loaded image stay null and keep zero sizes.
	 */
	private static Image[] images = new Image[19];
	// Full image width and height, two entries per image
	private static int imageSize[] = new int[images.length * 2];
	// Cell width and height, two entries per image
	private static int cellSize[] = new int[images.length * 2];
	/**
	 * Columns per slot. For example, slot 2 has 13, one per rank, so Card.render maps ranks 2 to
	 * 14 onto cells 0 to 12; slot 12 has 10, one per digit.
	 */
	private static int imageColumns[] = new int[] { 1, 2, 13, 2, 1, 1, 1, 1, 1, 1, 1, 1, 10, 1, 13, 4, 1, 1, 1 };
	/**
	 * Shared scratch values that each draw call overwrites.
	 */
	private static int x = 0, y = 0, w = 0, h = 0;
	public static Graphics g;
	
	// Constructor
	public GraphicsUtil() {
		// One failed load jumps to the empty catch: later images stay null, and images loaded
		// earlier are kept.
		try {			
			for(int i=0;i<images.length;i++) {
				images[i] = null;
			}
			
			images[ INDEX_BACKGROUND ] = Image.createImage( "/images/videopoker/background.png" );
			images[INDEX_YELLOW] = Image.createImage( "/images/videopoker/yellow_lit.png" );
			images[INDEX_BLACKCARDVALUES] = Image.createImage( "/images/videopoker/blackcardvalues.png" );
			images[INDEX_CARDS] = Image.createImage( "/images/videopoker/cards.png" );
			images[INDEX_BLUE] = Image.createImage( "/images/videopoker/blue_lit.png" );
			images[INDEX_HOLDGREEN] = Image.createImage( "/images/videopoker/holdgreen_lit.png" );
			images[INDEX_HOLDRED_DIM] = Image.createImage( "/images/videopoker/holdred_dim.png" );
			images[INDEX_HOLDRED_LIT] = Image.createImage( "/images/videopoker/holdred_lit.png" );
			images[INDEX_MESSAGES] = Image.createImage( "/images/videopoker/messagebar.png" );
			images[INDEX_NUMBERS] = Image.createImage( "/images/videopoker/numbers.png" );
			images[INDEX_REDCARDVALUES] = Image.createImage( "/images/videopoker/redcardnumbers.png" );
			images[INDEX_SUITS] = Image.createImage( "/images/videopoker/suits.png" );
			images[16] = Image.createImage( "/images/videopoker/yellow_lit.png" );
		}
		catch( Exception e ) { }
		
		// Calculate cell sizes
		for(int i=0;i<images.length;i++) {
			if(images[i]!=null) {
				// The zero check avoids division by zero. A 130-pixel-wide sheet with 13 columns
				// gives 10-pixel cells, and every cell takes the full image height.
				cellSize[ i * 2 ] = images[ i ].getWidth( ) / ( (imageColumns[i]==0) ? 1 : imageColumns[i] );
				cellSize[ i * 2 + 1 ] = images[ i ].getHeight( );
				
				// For the whole image
				imageSize[ i * 2 ] = images[ i ].getWidth( );
				imageSize[ i * 2 + 1 ] = images[ i ].getHeight( );
			}
		}
	}
	
	// Draws a frame
	public static void drawFrame( int px, int py, int index, int frame, int anchor ) {
		// Cell 3 of 10-pixel cells draws the image 30 pixels left of px. The clip then shows only
		// px to px+10, which is the fourth cell.
		x = -cellSize[ index * 2 ] * frame;
		y = 0;
		w = cellSize[ index * 2 ];
		h = cellSize[ index * 2 + 1 ];
		
		// setClip replaces the clip for later draws too; drawImage, resetClip and drawTextAt
		// restore the full 240 by 320 area.
		g.setClip( px, py, w, h );
		g.drawImage( images[index], px+x, py+y, anchor );
	}
	
	// Draws a cell
	public static void drawCell(int px, int py, int index, int cell) {
		x = -cellSize[ index * 2 ] * cell;
		y = 0;
		w = cellSize[ index * 2 ];
		h = cellSize[ index * 2 + 1 ];
		
		g.setClip( px, py, w, h );
		g.drawImage(images[index], px+x, py+y, 0);
	}
	
	// Draws an entire image
	public static void drawImage(int px, int py, int index) {
		g.setClip( 0,0,240,320 );
		g.drawImage(images[index], px, py, 0);
	}
	
	public static void resetClip() {
		g.setClip(0, 0, 240, 320);
	}
	
	// Draws a number
	public static void drawNumber(int n, int px, int py) {
		String nums = n + "";
		GraphicsUtil.drawDigits(nums,px,py);
	}
	
	// Called by drawNumber, to draw the actual digits
	private static void drawDigits(String nums, int px, int py) {
		// cell keeps its last value across characters, starting at 0.
		int offset = 0, cell = 0;
		
		// Draw String
		for(int i=0;i<nums.length();i++) {
			for(int n=0;n<"0123456789".length();n++) {
				// A character that matches no digit, such as the minus sign of a negative n,
				// leaves cell unchanged and redraws the previous glyph.
				if(nums.substring(i,i+1).compareTo("0123456789".substring(n,n+1))==0) {
					cell = n;
					break;
				}
			}
			GraphicsUtil.drawFrame(px+offset,py,INDEX_NUMBERS,cell,0);
			// Each glyph advances 11 pixels, so 205 draws cells 2, 0 and 5 at px, px+11 and px+22.
			offset+=11;
		}
	}
	
	// Sets the global Graphics context
	public static void setGraphics(Graphics g) {
		GraphicsUtil.g = g;
	}
	
	// Returns the global Graphics context
	public static Graphics getGraphics() {
		return g;
	}
	
	public static void drawText(String s, int x, int y, int anchor) {
		// Unlike drawTextAt, this keeps the current clip and uses the caller's anchor.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(s, x, y, anchor);
	}
	
	/* Draws text at the given position, with the clip reset to the full screen
	 * 
	 */
	public static void drawTextAt(String s, int x, int y) {
		
		g.setClip(0,0,240,320);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public static void drawShadowedText(String s, int x, int y) {
		// The black copy, shifted one pixel right and down, goes first so the white text sits on
		// top; the color is left white afterwards.
		g.setColor(0,0,0);
		drawTextAt(s,x+1,y+1);
		g.setColor(255,255,255);
		drawTextAt(s,x,y);
	}
	
	public static int centerX(String s, Font f, int x0, int x1) {
		int x = 0;
		// Centers the string's width inside x0 to x1; with x0 0, x1 240 and a 60-pixel string, the
		// result is 90. A string wider than the span starts left of x0.
		x = x0 + (x1-x0-f.stringWidth(s))/2;
		return x;
	}
}
