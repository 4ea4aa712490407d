/*
 * Loads the game's images, palette bitmaps and maps into shared static fields, paints a 128x128
 * game area centred on the screen through the Snake, and turns key events into per-slot flags.
 * drawNumber needs digitImage, so loadResources has to run before any drawing. A key press sets
 * its slot in snake.keys. keyStates records which slots are currently up, so clearKeys drops only
 * keys already released. decodeTile expands 4-bit or 8-bit palette indices into arrays of 16-bit
 * colour values.
 */
package com.nokia.mid.appl.snake;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SnakeCanvas extends FullCanvas implements GlobalDefs {
	Snake snake;

	public static Image tiles = null;
	public static short[][][] animFrames = null;
	public static short[][] sprites = null;
	public static short[] mapA = null;
	public static short[] mapB = null;
	public static short[] mapC = null;
	public static short[] mapD = null;
	public static Image[] frameImages = null;
	public static Image menuImage = null;
	public static Image iconImage = null;
	public static Image backgroundImage = null;
	public static Image bannerImage = null;
	public static Image titleImage = null;
	public static Image digitImage = null;
	public static Image bufferImage = null;

	/**
	 * One flag per key slot, true while that key is up; the indices are the same slots handleKey
	 * sets in snake.keys.
	 */
	public boolean[] keyStates;

	/**
	 * Reads two resource streams in a fixed order; any exception is swallowed, leaving every field
	 * not yet assigned as null.
	 */
	static void loadResources(Snake snake) {
		try {
			bufferImage = Image.createImage(128, 128);

			// Load the images packed in the first resource
			byte[] data = new byte[15602];
			InputStream inputStream = snake.openStream(0);
			inputStream.read(data);
			tiles = Image.createImage(data, 2268, 3616);
			digitImage = Image.createImage(data, 5884, 1280);
			backgroundImage = Image.createImage(data, 7164, 1833);
			bannerImage = Image.createImage(data, 8997, 287);
			titleImage = Image.createImage(data, 9284, 403);
			menuImage = Image.createImage(data, 9687, 1440);
			iconImage = Image.createImage(data, 11127, 184);

			// Cut the 6x6 frames out of the strip
			Image strip = Image.createImage(data, 11311, 309);
			frameImages = new Image[15];
			{
				for (int i = 0; i < frameImages.length; i++) {
					frameImages[i] = Image.createImage(6, 6);
					// Drawing the strip shifted left by 6*i, anchored TOP|LEFT (20), puts frame i
					// at the origin of the 6x6 image, so frame 2 comes from strip columns 12 to
					// 17.
					frameImages[i].getGraphics().drawImage(strip, -6 * i, 0, 20);
				}
			}
			inputStream.close();

			// Scratch pair that each readTile overwrites with the last width and height; nothing
			// here reads it back.
			int[] dims = new int[2];

			int index = 0;

			// Read the encoded bitmaps from the second resource
			inputStream = snake.openStream(11620);
			DataInputStream dataStream = new DataInputStream(inputStream);

			// First load the sprites
			sprites = new short[42][];
			// The stream is sequential, so this read order of 42 sprites, eight animations and
			// four maps must match the resource layout exactly.
			for (int i = 0; i < sprites.length; i++)
				sprites[index++] = readTile(dataStream, dims);

			// Now we load the animation frames
			animFrames = new short[8][][];

			// Animations 0 to 2 have one frame, 3 to 6 have two, and 7 has four.
			for (int i = 0; i < 3; i++) {
				animFrames[i] = new short[1][];
				animFrames[i][0] = readTile(dataStream, dims);
			}

			for (int i = 3; i < 7; i++) {
				animFrames[i] = new short[2][];
				animFrames[i][0] = readTile(dataStream, dims);
				animFrames[i][1] = readTile(dataStream, dims);
			}

			animFrames[7] = new short[4][];
			for (int i = 0; i < 4; i++)
				animFrames[7][i] = readTile(dataStream, dims);

			// Then the maps
			mapA = readTile(dataStream, dims);
			mapB = readTile(dataStream, dims);
			mapC = readTile(dataStream, dims);
			mapD = readTile(dataStream, dims);

			dataStream.close();

			return;
		} catch (Exception e) {}
	}

	SnakeCanvas(Snake snake) {
		this.snake = snake;
		// Every slot starts as up, so the first clearKeys clears all ten entries of snake.keys.
		keyStates = new boolean[10];
		for (int i = 0; i < 10; i++)
			keyStates[i] = true;
	}

	protected void paint(Graphics g) {
		try {
			// Shift binds looser than minus, so each offset is (size-128)/2; a 176x208 screen
			// gives 24,40.
			g.translate(((Canvas) this).getWidth() - 128 >> 1, ((Canvas) this).getHeight() - 128 >> 1);
			snake.draw(g);
		} catch (Exception e) {}
	}

	public void hideNotify() {
		if (snake.state == -125)
			snake.setState((byte) 65);
	}

	public static final short[] readTile(DataInputStream inputStream, int[] dims) {
		return decodeTile(inputStream, dims, null);
	}

	/**
	 * Reads width and height as ints, a palette size byte (0 to 255) and that many 16-bit colours.
	 * The given array is reused only when its length is exactly width*height. On a read error it
	 * returns null and leaves dims unchanged.
	 */
	public static short[] decodeTile(DataInputStream inputStream, int[] dims, short[] tile) {
		try {
			int width = inputStream.readInt();
			int height = inputStream.readInt();
			int colorTableSize = inputStream.readByte() & 255;

			short[] table = new short[colorTableSize];
			for (int i = 0; i < colorTableSize; i++) {
				table[i] = inputStream.readShort();
				if (table[i] == -241)
					table[i] = 4095;
			}

			if (tile == null || tile.length != width * height)
				tile = new short[width * height];

			int row = 0;
			int pos = 0;
			// readNext flips on every pixel and is not reset per row, so with an odd width a
			// byte's high nibble begins the next row.
			int readNext = 1;
			int packed = 0;

			if (colorTableSize <= 16) {
				// Two 4-bit palette indices per byte, low nibble first
				while (row < height) {
					for (int i = 0; i < width; i++) {
						if (readNext == 1)
							packed = inputStream.read() & 255;
						else
							packed >>= 4;

						// A packed byte 0x2A yields table[10], then, after the shift, table[2].
						tile[pos] = table[packed & 15];
						readNext = readNext == 0 ? 1 : 0;
						pos++;
					}
					row++;
				}
			} else {
				pos = 0;
				while (row < height) {
					for (int i = 0; i < width; i++) {
						tile[pos] = table[inputStream.read() & 255];
						pos++;
					}
					row++;
				}
			}

			dims[0] = width;
			dims[1] = height;

			return tile;
		} catch (Exception e) {}

		return null;
	}

	/**
	 * Draws value right-aligned in size cells 8 px wide, with leading zeros. Each glyph sits
	 * 7*digit px into digitImage and is cut out by the clip. A negative value is drawn by its
	 * magnitude in one extra cell.
	 */
	public static void drawNumber(Graphics g, int x, int y, int value, int size) {
		if (value < 0) {
			value = -value;
			size++;
		}

		for (int count = 0; count < size; count++) {
			// For value 42 and size 3, the cells at x+16, x+8 and x show 2, 4 and 0.
			int offset = x + 8 * (size - (count + 1));
			g.setClip(offset, y, 8, 10);
			g.drawImage(digitImage, offset - (value % 10) * 7, y, 20);
			value /= 10;
		}
		// Restores the full game-area clip for the drawing that follows.
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * A slot stays set in snake.keys after its release until this runs, so a press is still seen
	 * if the key comes up before it is read.
	 */
	public void clearKeys() {
		for (int i = 0; i < 10; i++) {
			if (keyStates[i])
				snake.keys[i] = false;
		}
		this.repaint();
	}

	/**
	 * Raw codes -6 and -7 take slots 7 and 8. Other keys map by game action to slots 0 to 6, and
	 * anything else maps to slot 9.
	 */
	void handleKey(int key, boolean isDown) {
		int index;
		if (key == -6) {
			index = 7;
		} else if (key == -7) {
			index = 8;
		} else {
			index = 9;
			int gameAction = this.getGameAction(key);
			if (gameAction == UP)
				index = 2;
			else if (gameAction == LEFT)
				index = 0;
			else if (gameAction == RIGHT)
				index = 1;
			else if (gameAction == DOWN)
				index = 3;
			else if (gameAction == FIRE)
				index = 4;
			else if (gameAction == GAME_A)
				index = 5;
			else if (gameAction == GAME_B)
				index = 6;
		}
		if (index != -1) {
			if (isDown)
				snake.keys[index] = true;
			// A release leaves snake.keys alone and only marks the slot as up for clearKeys.
			keyStates[index] = !isDown;
		}
	}

	protected void keyPressed(int key) {
		handleKey(key, true);
	}

	protected void keyReleased(int key) {
		handleKey(key, false);
	}
}
