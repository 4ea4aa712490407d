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
  public static Image screenBuffer = null;
  private boolean[] keyArmed;

  /**
   * Slices the images out of one 16350-byte block by offset and length. Any failure leaves the
   * remaining fields null without reporting.
   */
  static void loadImages(Snake snake) {
    try {
      screenBuffer = Image.createImage(128, 160);
      byte abyte0[] = new byte[16350];
      InputStream inputStream;
      inputStream = snake.openResource(0);
      int off = 0, n;
      while (off < abyte0.length && (n = inputStream.read(abyte0, off, abyte0.length - off)) > 0)
        off += n;
      hudImage = Image.createImage(abyte0, 2898, 3839);
      digitsImage = Image.createImage(abyte0, 6737, 1280);
      titleImage = Image.createImage(abyte0, 8017, 1833);

      barImage = Image.createImage(abyte0, 9850, 274);
      badgeImage = Image.createImage(abyte0, 10124, 311);
      bgImage = Image.createImage(abyte0, 10435, 1440);
      menuImage = Image.createImage(abyte0, 11875, 184);

      Image image = Image.createImage(abyte0, 12059, 309);
      tileIcons = new Image[15];
      // Cuts the strip into 15 icons of 6×6. Icon n is drawn at x = -6n, so icon 2 takes columns
      // 12 to 17.
      for (int i1 = 0; i1 < tileIcons.length; i1++) {
        tileIcons[i1] = Image.createImage(6, 6);
        Graphics aimage = tileIcons[i1].getGraphics();
        aimage.drawImage(image, i1 * -6, 0, Graphics.TOP | Graphics.LEFT);
      }
      inputStream.close();
      int ai[] = new int[2];
      // 12368 is where the icon strip ends: 12059 + 309.
      InputStream inStream = snake.openResource(12368);
      DataInputStream dataInputStream = new DataInputStream(inStream);
      // Decode order must match the stream order: 42 tiles, 3 one-frame sprites, 4 two-frame
      // sprites, one four-frame sprite, then 4 stages.
      tiles = new short[42][];
      int i3 = 0;
      for (int i2 = 0; i2 < tiles.length; i2++) {
        tiles[i3] = decodeImage(dataInputStream, ai, null);
        i3++;
      }
      spriteFrames_Snake = new short[8][][];
      for (int i2 = 0; i2 < 3; i2++) {
        spriteFrames_Snake[i2] = new short[1][];
        spriteFrames_Snake[i2][0] = decodeImage(dataInputStream, ai, null);
      }
      for (int i2 = 3; i2 < 7; i2++) {
        spriteFrames_Snake[i2] = new short[2][];
        spriteFrames_Snake[i2][0] = decodeImage(dataInputStream, ai, null);
        spriteFrames_Snake[i2][1] = decodeImage(dataInputStream, ai, null);
      }
      spriteFrames_Snake[7] = new short[4][];
      for (int i2 = 0; i2 < 4; i2++) {
        spriteFrames_Snake[7][i2] = decodeImage(dataInputStream, ai, null);
      }
      stageA = decodeImage(dataInputStream, ai, null);
      stageB = decodeImage(dataInputStream, ai, null);
      stageC = decodeImage(dataInputStream, ai, null);
      stageD = decodeImage(dataInputStream, ai, null);
      dataInputStream.close();
    } catch (Exception _ex) {
    }
  }

  public GameCanvas(Snake snake) {
    setFullScreenMode(true);
    game = snake;
    // All keys start released.
    keyArmed = new boolean[10];
    for (int i = 0; i < 10; i++) {
      keyArmed[i] = true;
    }
  }

  protected final void paint(Graphics graphics) {
    try {
      // Centres the 128×160 play area. For example, a 176×208 screen translates by (24, 24).
      graphics.translate(getWidth() - 128 >> 1, getHeight() - 160 >> 1);
      game.drawScreen(graphics);
    } catch (Exception ee) {
    }
  }

  public final void hideNotify() {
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
  // and returns its pixels as palette colours; stores width and height in ai.
  private static final short[] decodeImage(DataInputStream dataInputStream, int ai[], short[] _ps) {
    try {
      int i = dataInputStream.readInt();
      int j = dataInputStream.readInt();
      int k = dataInputStream.readByte() & 0xff;
      short[] aword0 = new short[k];
      for (int l = 0; l < k; l++) {
        aword0[l] = dataInputStream.readShort();
        // Palette value -241 (0xFF0F) is stored as 4095 (0x0FFF).
        if (aword0[l] == -241) {
          aword0[l] = (short) (256 * 16 - 1);
        }
      }
      short[] aword1 = new short[i * j];
      int i2 = 1;
      int j2 = 0;
      // With 16 or fewer colours, each byte holds two pixels, low nibble first. The toggle carries
      // across rows, so an odd width shares a byte between rows.
      if (k <= 16) {
        for (int k2 = 0; k2 < j; k2++) {
          for (int i1 = 0; i1 < i; i1++) {
            if (i2 != 0) {
              j2 = dataInputStream.read() & 0xff;
            } else {
              j2 >>= 4;
            }
            aword1[i1 + k2 * i] = aword0[j2 & 0xf];
            i2 = i2 == 0 ? 1 : 0;
          }

        }

      } else {
        int j1 = 0;
        for (int l1 = 0; l1 < j; l1++) {
          for (int j3 = 0; j3 < i; j3++) {
            aword1[j1] = aword0[dataInputStream.read() & 0xff];
            j1++;
          }

        }

      }
      ai[0] = i;
      ai[1] = j;
      return aword1;
    } catch (Exception _ex) {
    }
    // On a read error ai is left unchanged.
    return null;
  }

  /**
   * Draws l digits right-aligned in 8-px cells starting at x = i, with glyphs 7 px apart in the
   * strip. For example, k = 42, l = 3 draws 0, 4, 2. A negative k gets one extra cell, which shows
   * a leading 0.
   */
  public static final void drawNumber(Graphics graphics, int i, int j, int k, int l) {
    int j2 = k;
    if (k < 0) {
      l++;
      j2 = -j2;
    }
    for (int i1 = 0; i1 < l; i1++) {
      int k2 = i + 8 * (l - (i1 + 1));
      graphics.setClip(k2, j, 8, 10);
      graphics.drawImage(digitsImage, k2 - j2 % 10 * 7, j, Graphics.TOP | Graphics.LEFT);
      j2 /= 10;
    }

    // Restores the full-screen clip for later drawing.
    graphics.setClip(0, 0, 128, 160);
  }

  /**
   * Clears only keys already released, so held keys stay pressed.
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
   * Soft keys -6 and -7 map to slots 7 and 8. LEFT, RIGHT, UP, DOWN, FIRE, GAME_A and GAME_B map
   * to 0 through 6, and anything else maps to 9.
   */
  private final void updateKey(int i, boolean flag) {
    int j1 = 0;
    int j;
    if (i == -6) {
      j = 7;
    } else if (i == -7) {
      j = 8;
    } else {
      j = 9;
      switch (getGameAction(i)) {
      case UP:
        j = 2;
        break;

      case LEFT:
        j = 0;
        break;

      case RIGHT:
        j = 1;
        break;

      case DOWN:
        j = 3;
        break;

      case FIRE:
        j = 4;
        break;

      case GAME_A:
        j = 5;
        break;

      case GAME_B:
        j = 6;
        break;

      case 3:
      case 4:
      case 7:
      default:
        break;
      }
    }
    if (j != -1) {
      if (flag) {
        game.keyPressed[j] = true;
      }
      // A release only re-arms the key, so a short tap stays pressed until clearKeyStates runs.
      keyArmed[j] = !flag;
    }
  }

  protected final void keyPressed(int i) {
    updateKey(i, true);
  }

  protected final void keyReleased(int i) {
    updateKey(i, false);
  }
}
