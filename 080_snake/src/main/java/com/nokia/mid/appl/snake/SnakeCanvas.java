/*
 * Loads the game's images, sprites and palettes once into shared static fields, paints by centring
 * a 128x160 area and handing the Graphics to snake.drawScreen, and turns key events into ten
 * indexed flags. loadResources must run before any drawing, since paint and drawNumber read these
 * static images. A key press sets a latched flag in snake.keyPressed, while keyStates records
 * which keys are currently up. resetKeys clears only the latched flags of keys already released,
 * so a short tap survives until the game has had a chance to read it.
 */
package com.nokia.mid.appl.snake;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnakeCanvas extends Canvas {

	Snake snake;

	//these arrays are loaded once on startup
	public static Image logoImage = null;

	public static short[][][] sprites = null;
	public static short[][] glyphs = null;
	public static short[] paletteA = null;
	public static short[] paletteB = null;
	public static short[] paletteC = null;
	public static short[] paletteI = null;
	public static Image dotImages[] = null;
	public static Image tileImage = null;
	public static Image bgImage = null;
	public static Image frameImage = null;
	public static Image barImage = null;
	public static Image iconImage = null;
	public static Image digitsImage = null;
	public static short[] spriteIndex = null;

	public boolean keysDirty = false;
	public static Image bufferImage = null;
	/**
	 * Indexed 0 to 9 like snake.keyPressed; true means the key is up, the opposite sense of
	 * keyPressed.
	 */
	public boolean keyStates[];

	static void loadResources(Snake snake) {

		// Any failure while loading is dropped silently, and every static field not yet assigned
		// stays null.
		try {
			// An off-screen image the same 128x160 size as the area that paint centres.
			bufferImage = Image.createImage(128, 160);

			byte temp[] = new byte[16350];

			//loading the images
			InputStream stream = snake.openResource(0);
			int off = 0, n;
			// One read call may return fewer bytes than asked, so this loops until the buffer is
			// full or read returns 0 or -1. The images below are cut from fixed offsets in this
			// buffer.
			while (off < temp.length && (n = stream.read(temp, off, temp.length - off)) > 0)
				off += n;
			logoImage = Image.createImage(temp, 2898, 3839);
			digitsImage = Image.createImage(temp, 6737, 1280);
			frameImage =  Image.createImage(temp, 8017, 1833);

			barImage =  Image.createImage(temp, 9850, 274);

			iconImage =  Image.createImage(temp, 10124, 311);

			tileImage = Image.createImage(temp,  10435, 1440);

			bgImage = Image.createImage(temp, 11875, 184);

			Image dotImage;
			dotImage = Image.createImage(temp, 12059, 309);
			dotImages = new Image[15];
			// Cuts the strip into 15 cells of 6x6 by drawing it shifted left 6 pixels per cell.
			// For example, cell 2 draws at x=-12 and so holds strip columns 12 to 17.
			for (int i = 0; i < dotImages.length; i++) {
				dotImages[i] = Image.createImage(6, 6);
				dotImages[i].getGraphics().drawImage(dotImage, -6 * i, 0, Graphics.LEFT | Graphics.TOP);
			}//for

			stream.close();

			//loading the sprites and palettes
			final int[] sizePoint = new int[2];

			stream = snake.openResource(12368);

			// The stream is read strictly in order: 42 glyphs, then sprites 0 to 2 with one frame
			// each, 3 to 6 with two, 7 with four, then four palettes. These counts and this order
			// must match the resource layout exactly.
			DataInputStream dataStream = new DataInputStream(stream);

			glyphs = new short[42][];
			for (int i = 0, j = 0; i < glyphs.length; i++, j++) {
				glyphs[j] = SnakeCanvas.readSprite(dataStream, sizePoint);
			}//for

			sprites = new short[8][][];
			for (int i = 0; i < 3; i++) {
				sprites[i] = new short[1][];
				sprites[i][0] = SnakeCanvas.readSprite(dataStream, sizePoint);
			}//for

			for (int i = 3; i < 7; i++) {
				sprites[i] = new short[2][];
				sprites[i][0] = SnakeCanvas.readSprite(dataStream, sizePoint);
				sprites[i][1] = SnakeCanvas.readSprite(dataStream, sizePoint);
			}//for

			sprites[7] = new short[4][];
			for (int i = 0; i < 4; i++) {
				sprites[7][i] = SnakeCanvas.readSprite(dataStream, sizePoint);
			}//for

			// The palettes use the same encoded sprite format and are kept as one-dimensional
			// arrays.
			paletteA = SnakeCanvas.readSprite(dataStream, sizePoint);
			paletteB = SnakeCanvas.readSprite(dataStream, sizePoint);
			paletteC = SnakeCanvas.readSprite(dataStream, sizePoint);
			paletteI = SnakeCanvas.readSprite(dataStream, sizePoint);

			dataStream.close();

		} catch (Exception ex) {
		}//catch

	}//loadResources()


	public SnakeCanvas(Snake snake) {
		setFullScreenMode(true);
		this.snake = snake;

		// All keys start as up, so the first resetKeys clears any latched flag.
		keyStates = new boolean[10];
		for (int i = 0; i < 10; i++)
			keyStates[i] = true;
	}//SnakeCanvas()


	protected void paint(Graphics g) {
		try {
			// Centres the fixed 128x160 play area. On a 176x208 screen both offsets are 24, from
			// (176-128)>>1 and (208-160)>>1.
			g.translate((getWidth() - 128) >> 1, (getHeight() - 160) >> 1);

			snake.drawScreen(g);
		} catch (Exception e) {
		}
	}//paint()


	/**
	 * Called when the canvas leaves the display; only state -125 moves the game to screen 65.
	 */
	public void hideNotify() {
		if (snake.state == -125) {
			snake.showScreen((byte) 65, true);
		}//if
	}//hideNotify()


	public static final short[] readSprite(DataInputStream dataStream, int[] sizePoint) {
		return readSpriteInto(dataStream, sizePoint, null);
	}//readSprite()

	/**
	 * The format is an int width, an int height, an unsigned byte colour count, that many short
	 * palette entries, then pixel data; the result holds palette values row by row. A targetSprite
	 * of exactly width*height is overwritten in place instead of allocating a new array. On a read
	 * error it returns null and leaves sizePoint untouched, though a reused target may already be
	 * partly overwritten.
	 */
	public static short[] readSpriteInto(DataInputStream dataStream, int[] sizePoint, short[] targetSprite) {
		short[] sprite = null;

		try {
			//read the header
			int width = dataStream.readInt();
			int height = dataStream.readInt();

			int nColors = (dataStream.readByte() & 0xff) & 0xff;	//just to make sure
			short palette[] = new short[nColors];
			for (int i = 0; i < nColors; i++) {
				palette[i] = dataStream.readShort();
				// The stored value 0xff0f is replaced by 0xfff before any pixel uses it.
				if (palette[i] == (short) 0xff0f) {
					palette[i] = 0xfff;
				}//if
			}//for

			if (targetSprite != null && targetSprite.length == width * height) {
				sprite = targetSprite;
			} else {
				sprite = new short[width * height];
			}//if

			// Up to 16 colours are packed two pixels per byte, low nibble first, so byte 0x3A
			// gives palette[0xA] and then palette[0x3]. dataLen flips on each pixel and is not
			// reset per row, so with an odd width one byte spans the end of one row and the start
			// of the next.
			if (nColors <= 16) {
				int data1 = 0, dataLen = 1, pos = 0;

				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, pos++) {
						if (dataLen != 0) {
							data1 = (dataStream.read() & 0xff);
						} else {
							data1 >>= 4;
						}//if

						sprite[pos] = palette[data1 & 0x0f];

						dataLen = dataLen == 0 ? 1 : 0;
					}//for
				}//for

			} else {
				//full, unpacked array of bytes
				int pos = 0;
				// With more than 16 colours, each pixel is one unsigned byte indexing the palette.
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++, pos++) {
						sprite[pos] = palette[dataStream.read() & 0xff];
					}//for
				}//for
			}//if else

			sizePoint[0] = width;
			sizePoint[1] = height;
		} catch (Exception ex) {
			sprite = null;
			//ignore
		}//catch

		return sprite;
	}//readSpriteInto()

	/**
	 * Draws n right-aligned in digits cells 8 pixels wide, filling from the rightmost cell
	 * leftwards; each cell clips a strip that holds 7 pixels per digit. For n=305 and digits=3,
	 * cell x+16 shows 5 (strip drawn at x+16-35), x+8 shows 0 and x shows 3. Higher digits that
	 * don't fit are dropped. A negative n gets one extra cell and is drawn by its magnitude; no
	 * minus sign is drawn here.
	 */
	public static void drawNumber(Graphics g, int x, int y, int n, int digits) {
		int rest = n;

		if (n < 0) {
			digits++;
			rest = -rest;
		}//if

		for (int i = 0; i < digits; i++) {
			int cellX = x + 8 * (digits - (i + 1));

			g.setClip(cellX, y, 8, 10);
			g.drawImage(digitsImage, cellX - (rest % 10) * 7, y, Graphics.LEFT | Graphics.TOP);

			rest /= 10;
		}//for

		// Restores the full 128x160 clip for later drawing.
		g.setClip(0, 0, 128, 160);
	}//drawNumber()

	/**
	 * Clears the latched press of every key that is up, keeps those still held, then requests a
	 * repaint.
	 */
	public void resetKeys() {

		for (int index = 0; index < 10; index++)
			if (keyStates[index])
				snake.keyPressed[index] = false;
		repaint();
	}

	void setKeyState(int keyCode, boolean down_up) {
		int key = -1;

		// The softkeys are matched by raw code before game actions. Any other code that maps to
		// none of the listed actions becomes key 9, so every key code ends up in 0 to 9.
		if (keyCode == -6) {
			// left softkey
			key = 7;
		} else if (keyCode == -7) {
			// right softkey
			key = 8;
		} else {
			key = 9;
			int action = getGameAction(keyCode);
			if (action == Canvas.UP)
				key = 2;
			else if (action == Canvas.LEFT)
				key = 0;
			else if (action == Canvas.RIGHT)
				key = 1;
			else if (action == Canvas.DOWN)
				key = 3;
			else if (action == Canvas.FIRE)
				key = 4;
			else if (action == Canvas.GAME_A)
				key = 5;
			else if (action == Canvas.GAME_B)
				key = 6;
		}//if else

		if (key != -1) {
			if (down_up)
				snake.keyPressed[key] = true;
			// A press sets the latched flag. A release only marks the key as up and leaves the
			// latch for resetKeys.
			keyStates[key] = !down_up;
		}//if
	}//setKeyState()

	protected void keyPressed(int keyCode) {
		setKeyState(keyCode, true);
	}//keyPressed()


	protected void keyReleased(int keyCode) {
		setKeyState(keyCode, false);
	}//keyReleased()

}//class SnakeCanvas
