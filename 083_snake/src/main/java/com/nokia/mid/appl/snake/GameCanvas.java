/*
 * Loads every bitmap and palette-decoded pixel array into static fields, then serves as the
 * full-screen canvas: it paints a 128x160 area centred on the display by delegating to
 * game.drawScreen, and turns key events into flags in game.keyPressed. loadImages must run before
 * drawNumber, because that method draws from digitsImage. Key handling shares state with the game:
 * keyPressed and keyReleased set flags and keyArmed, and clearKeyStates later clears the flags of
 * keys that have since been released.
 */
package com.nokia.mid.appl.snake;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

  private Snake game;
  public static Image hudImage = null;
  public static short[][][] spriteFrames_Snake = null;
  public static short[][] tiles = null;
  public static short[] stageA = null;
  public static short[] stageB = null;
  public static short[] stageC = null;
  public static short[] stageD = null;
  public static Image tileIcons[] = (Image[]) null;
  public static Image bgImage = null;
  public static Image menuImage = null;
  public static Image titleImage = null;
  public static Image barImage = null;
  public static Image badgeImage = null;
  private static Image digitsImage = null;
  /**
   * Off-screen image with the same 128x160 size that paint centres on the display.
   */
  public static Image screenBuffer = null;
  /**
   * One entry per key slot: true once the key has been released (or never pressed), so
   * clearKeyStates may drop its pressed flag.
   */
  private boolean[] keyArmed;

  static void loadImages(Snake snake) {
    try {
      screenBuffer = Image.createImage(128, 160);
      byte data[] = new byte[16350];
      InputStream inputStream;
      inputStream = snake.openResource(0);
      int off = 0, n;
      // A single read may return fewer bytes than asked, so reading loops until the buffer is full
      // or the stream ends.
      while (off < data.length && (n = inputStream.read(data, off, data.length - off)) > 0)
        off += n;
      // Each image is cut from the shared buffer by its fixed offset and byte length, so these
      // pairs must match the resource's layout.
      hudImage = Image.createImage(data, 2898, 3839);
      digitsImage = Image.createImage(data, 6737, 1280);
      titleImage = Image.createImage(data, 8017, 1833);

      barImage = Image.createImage(data, 9850, 274);
      badgeImage = Image.createImage(data, 10124, 311);
      bgImage = Image.createImage(data, 10435, 1440);
      menuImage = Image.createImage(data, 11875, 184);

      Image image = Image.createImage(data, 12059, 309);
      tileIcons = new Image[15];
      for (int icon = 0; icon < tileIcons.length; icon++) {
        tileIcons[icon] = Image.createImage(6, 6);
        Graphics iconGraphics = tileIcons[icon].getGraphics();
        // Drawing the strip shifted left by icon*6 copies one 6-px slice; for icon 3 it is drawn
        // at x = -18, so strip columns 18..23 fill the icon.
        iconGraphics.drawImage(image, icon * -6, 0, Graphics.TOP | Graphics.LEFT);
      }
      inputStream.close();
      int size[] = new int[2];
      // Every decodeImage call consumes the next record in the stream, so the order of the calls
      // below must match the order the records are stored in.
      InputStream inStream = snake.openResource(12368);
      DataInputStream dataInputStream = new DataInputStream(inStream);
      tiles = new short[42][];
      int tile = 0;
      for (int i = 0; i < tiles.length; i++) {
        tiles[tile] = decodeImage(dataInputStream, size, null);
        tile++;
      }
      // Eight sprite groups: groups 0-2 hold one frame, 3-6 hold two and 7 holds four, giving 3 +
      // 8 + 4 = 15 records.
      spriteFrames_Snake = new short[8][][];
      for (int sprite = 0; sprite < 3; sprite++) {
        spriteFrames_Snake[sprite] = new short[1][];
        spriteFrames_Snake[sprite][0] = decodeImage(dataInputStream, size, null);
      }
      for (int sprite = 3; sprite < 7; sprite++) {
        spriteFrames_Snake[sprite] = new short[2][];
        spriteFrames_Snake[sprite][0] = decodeImage(dataInputStream, size, null);
        spriteFrames_Snake[sprite][1] = decodeImage(dataInputStream, size, null);
      }
      spriteFrames_Snake[7] = new short[4][];
      for (int frame = 0; frame < 4; frame++) {
        spriteFrames_Snake[7][frame] = decodeImage(dataInputStream, size, null);
      }
      stageA = decodeImage(dataInputStream, size, null);
      stageB = decodeImage(dataInputStream, size, null);
      stageC = decodeImage(dataInputStream, size, null);
      stageD = decodeImage(dataInputStream, size, null);
      // Any exception stops loading silently, leaving the remaining fields as they were.
      dataInputStream.close();
    } catch (Exception _ex) {
    }
  }

  public GameCanvas(Snake snake) {
    setFullScreenMode(true);
    game = snake;
    keyArmed = new boolean[10];
    for (int i = 0; i < 10; i++) {
      // Starting armed lets clearKeyStates clear any slot before its key has ever been pressed.
      keyArmed[i] = true;
    }
  }

  protected final void paint(Graphics graphics) {
    try {
      // Offsets of half the spare space centre the 128x160 area; on a 240x320 display the origin
      // moves to (56, 80).
      graphics.translate(getWidth() - 128 >> 1, getHeight() - 160 >> 1);
      game.drawScreen(graphics);
    } catch (Exception ee) {
    }
  }

  public final void hideNotify() {
    // When the canvas is hidden in state -125, 66 or -122, it calls showScreen with true; for -125
    // the screen shown is 65 rather than the state itself.
    if (game.state == -125) {
      game.showScreen((byte) 65, true);
      return;
    }
    if (game.state == 66) {
      game.showScreen((byte) 66, true);
      return;
    }
    if (game.state == -122) {
      game.showScreen((byte) -122, true);
    }
  }

  // Reads a palette-indexed image (width, height, palette, then 4-bit or 8-bit indices)
  // and returns its pixels as palette colours; stores width and height in size.
  private static final short[] decodeImage(DataInputStream dataInputStream, int size[], short[] _ps) {
    try {
      int width = dataInputStream.readInt();
      int height = dataInputStream.readInt();
      int paletteSize = dataInputStream.readByte() & 0xff;
      short[] palette = new short[paletteSize];
      for (int l = 0; l < paletteSize; l++) {
        palette[l] = dataInputStream.readShort();
        if (palette[l] == -241) {
          palette[l] = (short) (256 * 16 - 1);
        }
      }
      short[] pixels = new short[width * height];
      int readByte = 1;
      int packed = 0;
      // Up to 16 colours use 4-bit indices, two pixels per byte with the low nibble first: byte
      // 0x3A yields palette[0xA] and then palette[0x3].
      if (paletteSize <= 16) {
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            if (readByte != 0) {
              packed = dataInputStream.read() & 0xff;
            } else {
              packed >>= 4;
            }
            pixels[col + row * width] = palette[packed & 0xf];
            // The toggle runs on across row ends, so with an odd width a single byte supplies the
            // last pixel of one row and the first pixel of the next.
            readByte = readByte == 0 ? 1 : 0;
          }

        }

      } else {
        // Larger palettes use one byte per pixel.
        int pixel = 0;
        for (int row = 0; row < height; row++) {
          for (int col = 0; col < width; col++) {
            pixels[pixel] = palette[dataInputStream.read() & 0xff];
            pixel++;
          }

        }

      }
      size[0] = width;
      size[1] = height;
      return pixels;
    } catch (Exception _ex) {
    }
    // On a read error size is left unchanged.
    return null;
  }

  /**
   * Draws a number of digits right-aligned in 8-px cells starting at x, with glyphs 7 px apart in
   * the strip. For example, value = 42, digits = 3 draws 0, 4, 2. A negative value gets one extra
   * cell, which shows a leading 0.
   */
  public static final void drawNumber(Graphics graphics, int x, int y, int value, int digits) {
    int rest = value;
    if (value < 0) {
      digits++;
      rest = -rest;
    }
    for (int digit = 0; digit < digits; digit++) {
      int cellX = x + 8 * (digits - (digit + 1));
      graphics.setClip(cellX, y, 8, 10);
      // Shifting the digit strip left by digit*7 puts that glyph at cellX inside the 8-px clip;
      // for the digit 4 the strip is drawn 28 px to the left.
      graphics.drawImage(digitsImage, cellX - rest % 10 * 7, y, Graphics.TOP | Graphics.LEFT);
      rest /= 10;
    }

    // Restores the full-screen clip so later drawing is not confined to the last cell.
    graphics.setClip(0, 0, 128, 160);
  }

  /**
   * A flag is dropped only for a key that has been released; a key that is still held keeps its
   * flag, and a quick tap stays visible until this method runs.
   */
  public final void clearKeyStates() {
    for (int i = 0; i < 10; i++) {
      if (keyArmed[i]) {
        game.keyPressed[i] = false;
      }
    }

    repaint();
  }

  /**
   * Key codes -6 and -7 map to slots 7 and 8. Game actions map to slots 0 left, 1 right, 2 up, 3
   * down, 4 fire, 5 GAME_A and 6 GAME_B, and any other key goes to slot 9.
   */
  private final void updateKey(int keyCode, boolean pressed) {
    int slot;
    if (keyCode == -6) {
      slot = 7;
    } else if (keyCode == -7) {
      slot = 8;
    } else {
      slot = 9;
      switch (getGameAction(keyCode)) {
      case UP:
        slot = 2;
        break;

      case LEFT:
        slot = 0;
        break;

      case RIGHT:
        slot = 1;
        break;

      case DOWN:
        slot = 3;
        break;

      case FIRE:
        slot = 4;
        break;

      case GAME_A:
        slot = 5;
        break;

      case GAME_B:
        slot = 6;
        break;

      case 3:
      case 4:
      case 7:
      default:
        break;
      }
    }
    if (slot != -1) {
      if (pressed) {
        game.keyPressed[slot] = true;
      }
      // A press sets the flag and disarms the slot; a release only re-arms it, leaving the flag to
      // clearKeyStates.
      keyArmed[slot] = !pressed;
    }
  }

  protected final void keyPressed(int keyCode) {
    updateKey(keyCode, true);
  }

  protected final void keyReleased(int keyCode) {
    updateKey(keyCode, false);
  }
}
