/*
 * Drives a character-customisation screen. It reads tile, anchor and palette settings from
 * properties, converts the palette to native pixel values, and caches the tile images plus a
 * composite face image. Paint draws one of several views chosen by NGameMidlet.state. Key presses,
 * key releases and the periodic tick all synchronise on the midlet: the key handlers set scroll,
 * frame or rotation targets, and tick advances them and then paints. The constructor must run
 * before init, because init's reloadAll reads the per-tile arrays the constructor allocates. Each
 * tile's frame index cycles inside a window bounded by frameMin, frameState and frameMax, and
 * loadStats fills frameState from a stat line picked by the medal count.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MakeoverScreen {
   /**
    * Null until init has run, so init uses it as a run-once guard and paint uses it to decide
    * whether to show the starfield instead.
    */
   static StickFigure renderer;
   public static VirtualMeMidlet midlet;
   static int paletteSize = 14;
   /**
    * Number of ordinary palette colours, read from "c.ct"; the three arrow colours sit at indexes
    * arrowBase to arrowBase + 2.
    */
   static int arrowBase;
   static int faceWidth = 0;
   static int faceHeight = 0;
   public static int tileCount = 0;
   /**
    * Palette as ARGB ints; palettePixels holds the same entries in the device's native pixel
    * format, at the same indexes.
    */
   protected static int[] colors;
   static short[] palettePixels;
   static int nativePixelFormat;
   public static DirectGraphics directGraphics;
   /**
    * Tile currently centred in the taskbar in state 103; tick wraps it into 0..tileCount-1.
    */
   public static int selected = 0;
   static int initialSelection = 0;
   /**
    * Pixel offset of the icon strip while it scrolls; tick resets it to 0 each time its magnitude
    * reaches iconStep.
    */
   public static int scrollPos = 0;
   /**
    * Pixels added to scrollPos per tick: 0 when idle, -6 or 6 while scrolling.
    */
   public static int scrollSpeed = 0;
   /**
    * Nonzero while UP or DOWN is held; while it is nonzero, tick keeps scrolling after each
    * completed icon step.
    */
   public static int scrollHold = 0;
   public static String[] tileNames;
   /**
    * Current frame of each tile. For tiles 1, 10 and 13 this value is also used as an index into
    * the palette arrays.
    */
   public static short[] frameIndex;
   public static int[] tileWidths;
   public static int[] tileHeights;
   public static String[] tileKeys;
   /**
    * First frame of each tile's selectable window, read from "<name>.bs".
    */
   public static short[] frameMin;
   /**
    * Number of selectable frames counted from frameMin, set by loadStats; handleGameKey cycles
    * through only this many frames.
    */
   public static short[] frameState;
   /**
    * Total frames of each tile; frame arithmetic wraps modulo this value.
    */
   public static short[] frameMax;
   /**
    * For animType 0 tiles, the tile whose current frame chooses the palette entry used to recolour
    * this tile.
    */
   public static int[] linkedTile;
   /**
    * 0 means recolour from the palette, 1 means plain cached frames, and any other value means the
    * per-tile handling in loadTile.
    */
   public static int[] animType;
   static int eyesGap = 0;
   static int noseX = 0;
   static int noseY = 0;
   static int headAxisX = 0;
   static int headAxisY = 0;
   static int eyesX = 0;
   static int eyesY = 0;
   static int mouthX = 0;
   static int mouthY = 0;
   static int torsoAxisX = 0;
   static int torsoAxisY = 0;
   static int feetX = 0;
   static int feetY = 0;
   static int headX = 0;
   static int headY = 0;
   static int earsX = 0;
   static int earsY = 0;
   static int earsGap = 0;
   static short handsRestFrame = 0;
   static int minOffset = -15;
   static int maxOffset = 15;
   static int startOffset = -9;
   static int restOffset = 0;
   static int centerX = 0;
   static int faceY = 56;
   static int centerY = 66;
   static int[] drawPos = new int[2];
   static boolean animating;
   /**
    * Angle at which the wheels are drawn. It rests at 64 and moves by moveStep each tick while
    * animating is true.
    */
   static int phase;
   static int targetIndex;
   static int moveStep = 0;
   /**
    * Angle between neighbouring medals; it also serves as the rotation range passed to
    * stepAnimation by updateMedals.
    */
   static int itemSpacing = 32;
   /**
    * Medal index shown in the front slot in state 106.
    */
   static int currentIndex = 0;
   static int panelX = 43;
   static int panelY = 15;
   static int panelRight = 108;
   static int bracketY = 15;
   static int panelHeight = 98;
   static int smallSpacing = 20;
   /**
    * Height in pixels of each taskbar icon, and also the scroll distance that advances selected by
    * one.
    */
   static int iconStep = 18;
   /**
    * Frame count of the "makeicon" strip, from "makeover.tilecount"; its last frame stands in for
    * locked tiles.
    */
   static int visibleTiles = 16;
   static String message = "";
   static int medalCount;
   /**
    * Level from computeLevel (1 to 7); it selects the stat line, and tick treats 7 specially in
    * state 107.
    */
   static int stage = 0;
   static int minLevel = 1;
   static String smallIconsKey = "smallicons";
   static int levelNumber;
   static Sound[] tones;
   /**
    * Timestamp in milliseconds that ends the message and face views: tick leaves states 104/111
    * after it, and state 107 after it plus 3500.
    */
   static long deadline;
   static int speedStat = 0;
   static byte[] chimeData = new byte[]{2, 74, 58, 64, 4, 0, 35, 28, -59, 17, 97, -122, 44, -117, 20, 85, -122, 24, -78, 44, 81, 22, 24, 98, -56, -80, 0};
   static byte[] buzzData = new byte[]{2, 74, 58, 64, 4, 0, 13, 28, -60, 23, 97, 70, 17, 64, 0};
   static Sound chime;
   static Sound buzz;
   /**
    * Five text rows drawn by drawMessage, filled by setMessage.
    */
   String[] lines;

   public MakeoverScreen(VirtualMeMidlet app) {
      this.lines = new String[]{"", "", "", "", ""};
      midlet = app;
      // The loop below and every later method index tiles up to 14 directly, so "makeover.ct" must
      // give at least 15 tiles.
      visibleTiles = NGameMidlet.getIntProperty("makeover.tilecount", 0);
      tileCount = NGameMidlet.getIntProperty("makeover.ct", 0);
      tileNames = new String[tileCount];
      frameIndex = new short[tileCount];
      tileWidths = new int[tileCount];
      tileHeights = new int[tileCount];
      tileKeys = new String[tileCount];
      frameMin = new short[tileCount];
      frameState = new short[tileCount];
      frameMax = new short[tileCount];
      animType = new int[tileCount];
      linkedTile = new int[tileCount];

      for(int tile = 0; tile < tileCount; ++tile) {
         tileNames[tile] = NGameMidlet.getStringProperty("p" + tile, "");
         tileWidths[tile] = NGameMidlet.getIntProperty("" + tileNames[tile] + ".w", 0);
         tileHeights[tile] = NGameMidlet.getIntProperty("" + tileNames[tile] + ".h", 0);
         tileKeys[tile] = tileNames[tile];
         // loadFrames resets every tile's frameIndex to its base frame and pushes the frames of
         // tiles 9 and 12 into StickFigure.
         loadFrames();
         frameState[tile] = 0;
         frameMax[tile] = (short)NGameMidlet.getIntProperty("" + tileNames[tile] + ".ct", 0);
         // Missing ".at" properties default to 2, which sends the tile to the per-index handling
         // in loadTile.
         animType[tile] = NGameMidlet.getIntProperty("" + tileNames[tile] + ".at", 2);
      }

      // All other entries stay 0. Tiles 0 and 8 take their recolour entry from tile 1's frame, and
      // tile 2 from tile 3's, so loadTile reloads them whenever tiles 1 or 3 change.
      linkedTile[0] = 1;
      linkedTile[2] = 3;
      linkedTile[8] = 1;
      torsoAxisX = NGameMidlet.getIntProperty("torsoax.x", 0);
      torsoAxisY = NGameMidlet.getIntProperty("torsoax.y", 0);
      feetX = NGameMidlet.getIntProperty("feet.x", 0);
      feetY = NGameMidlet.getIntProperty("feet.y", 0);
      earsX = NGameMidlet.getIntProperty("ears.x", 0);
      earsY = NGameMidlet.getIntProperty("ears.y", 0);
      earsGap = NGameMidlet.getIntProperty("ears.gap", 0);
      headAxisX = NGameMidlet.getIntProperty("headax.x", 0);
      headAxisY = NGameMidlet.getIntProperty("headax.y", 0);
      eyesX = NGameMidlet.getIntProperty("eyes.x", 0);
      eyesY = NGameMidlet.getIntProperty("eyes.y", 0);
      eyesGap = NGameMidlet.getIntProperty("eyes.gap", 0);
      mouthX = NGameMidlet.getIntProperty("mouth.x", 0);
      mouthY = NGameMidlet.getIntProperty("mouth.y", 0);
      noseX = NGameMidlet.getIntProperty("nose.x", 0);
      noseY = NGameMidlet.getIntProperty("nose.y", 0);
      headX = NGameMidlet.getIntProperty("head.x", 0);
      headY = NGameMidlet.getIntProperty("head.y", 0);
      handsRestFrame = (short)NGameMidlet.getIntProperty("hands.restframe", 0);
      faceWidth = NGameMidlet.getIntProperty("compface.w", 0);
      faceHeight = NGameMidlet.getIntProperty("compface.h", 0);
      loadSounds(this.getClass());
   }

   public static void init() {
      if (renderer == null) {
         // The increment here and the decrement at the end bracket the whole load; loadTile uses
         // the same counter in the same way.
         ++VirtualMeMidlet.transitionTimer;
         renderer = new StickFigure();
         StringBuffer keyBuffer = new StringBuffer();
         arrowBase = NGameMidlet.getIntProperty("c.ct", 32);
         // With the default "c.ct" of 32, paletteSize is 35: colours 0–31 plus the three arrow
         // colours.
         paletteSize = arrowBase + 3;
         colors = new int[paletteSize];
         palettePixels = new short[paletteSize];
         keyBuffer.append("c.");

         int index;
         for(index = 0; index < paletteSize - 3; ++index) {
            keyBuffer.append(index);
            // ORing with -16777216 sets the top (alpha) byte to all ones, so every palette colour
            // is fully opaque whatever the property holds.
            colors[index] = NGameMidlet.getIntProperty(keyBuffer.toString(), 0) | -16777216;
            // strip the appended index again (one or two digits)
            if (index >= 10) {
               // For example, at index 12 the key is "c.12", and two deletions bring it back to
               // "c.".
               keyBuffer.deleteCharAt(keyBuffer.length() - 1);
               keyBuffer.deleteCharAt(keyBuffer.length() - 1);
            } else {
               keyBuffer.deleteCharAt(keyBuffer.length() - 1);
            }
         }

         keyBuffer = null;
         colors[arrowBase] = NGameMidlet.getIntProperty("c.arrow.neut", 0) | -16777216;
         colors[arrowBase + 1] = NGameMidlet.getIntProperty("c.arrow.good", 0) | -16777216;
         colors[arrowBase + 2] = NGameMidlet.getIntProperty("c.arrow.bad", 0) | -16777216;
         // draw the palette into a 1-pixel-high image to get the colors in native pixel format
         Image paletteImage = DirectUtils.createImage(paletteSize, 1, 0);
         Graphics paletteGraphics = paletteImage.getGraphics();
         directGraphics = DirectUtils.getDirectGraphics(paletteGraphics);
         nativePixelFormat = directGraphics.getNativePixelFormat();

         // One pixel per entry, so pixel x of the image holds palette entry x.
         for(index = 0; index < paletteSize; ++index) {
            directGraphics.setARGBColor(colors[index]);
            paletteGraphics.fillRect(index, 0, 1, 1);
         }

         // Reads the row back, so palettePixels[i] is colours[i] converted by the device into its
         // native format.
         directGraphics.getPixels(palettePixels, 0, paletteSize, 0, 0, paletteSize, 1, nativePixelFormat);
         paletteGraphics = null;
         paletteImage = null;
         // Must follow the palette conversion, because recoloured tiles take their colour from
         // palettePixels.
         reloadAll();
         System.gc();
         // Stats are loaded after the images, so the first frameState values come from the
         // medal-derived stage.
         stage = computeLevel();
         loadStats(stage);
         levelNumber = 4;
         --VirtualMeMidlet.transitionTimer;
      }

   }

   static void loadFrames() {
      // Only frameIndex is reset; frameState and frameMax are left as they are.
      for(int tile = 0; tile < tileCount; ++tile) {
         frameMin[tile] = (short)NGameMidlet.getIntProperty("" + tileNames[tile] + ".bs", 0);
         frameIndex[tile] = frameMin[tile];
      }

      // Tiles 9 and 12 are not image tiles handled here; their frame is handed to StickFigure as a
      // body-part selection.
      StickFigure.setBodyPart(frameIndex[9]);
      StickFigure.setAltBodyPart(frameIndex[12]);
   }

   static void loadSounds(Class owner) {
      String name = "";
      String path = null;
      tones = new Sound[6];
      // Six 500 ms tones at 440, 880, 1320, 1760, 2200 and 2640 Hz, each a multiple of 440, all at
      // gain 100.
      tones[0] = new Sound(440, 500L);
      tones[0].setGain(100);
      tones[1] = new Sound(880, 500L);
      tones[1].setGain(100);
      tones[2] = new Sound(1320, 500L);
      tones[2].setGain(100);
      tones[3] = new Sound(1760, 500L);
      tones[3].setGain(100);
      tones[4] = new Sound(2200, 500L);
      tones[4].setGain(100);
      tones[5] = new Sound(2640, 500L);
      tones[5].setGain(100);
      // Both effects are built from the byte arrays above with format type 1.
      chime = new Sound(chimeData, 1);
      chime.setGain(100);
      buzz = new Sound(buzzData, 1);
      buzz.setGain(100);
      System.gc();
   }

   static void onSoundEvent(int sound, int count) {
   }

   static void loadTile(int tile) {
      // Holding the midlet monitor keeps tick and paint from seeing half-updated tile state. The
      // recursive calls below re-enter this lock, which Java allows.
      synchronized(midlet) {
         ++VirtualMeMidlet.transitionTimer;
         ((Canvas)NGameMidlet.canvas).repaint();

         try {
            // wait releases the midlet monitor for up to 10 ms, so the repaint requested above can
            // run while the load is in progress.
            midlet.wait(10L);
         } catch (Exception ignored) {
         }

         switch(animType[tile]) {
         case 0:
            // The recolour entry is chosen by the linked tile's frame. For example, if tile 0 is
            // linked to tile 1 and tile 1 is on frame 5, tile 0 is recoloured with
            // palettePixels[5].
            VirtualMeMidlet.cacheRecoloredImage(tileKeys[tile], tileWidths[tile], tileHeights[tile], frameIndex[tile], palettePixels[frameIndex[linkedTile[tile]]], tileKeys[tile]);
            break;
         case 1:
            VirtualMeMidlet.cacheImage(tileKeys[tile], tileWidths[tile], tileHeights[tile], frameIndex[tile], frameMax[tile]);
            break;
         default:
            switch(tile) {
            case 1:
               // Tiles 0 and 8 depend on tile 1's frame, so they are rebuilt first, followed by
               // the "handtest" image in tile 1's colour.
               loadTile(0);
               loadTile(8);
               VirtualMeMidlet.cacheRecoloredImage("handtest", 0, 0, 0, palettePixels[frameIndex[1]], "handtest");
               break;
            case 3:
               loadTile(2);
               break;
            case 4:
            case 5:
            case 6:
            case 7:
               // Tiles 4–7 are mouth, nose and eye parts that exist only inside the composite
               // face, so any change rebuilds it.
               buildComposite();
               break;
            case 9:
               StickFigure.setBodyPart(frameIndex[tile]);
               break;
            case 12:
               StickFigure.setAltBodyPart(frameIndex[tile]);
               break;
            default:
            }
         }

         // Decremented once per call, so the nested calls above leave the counter balanced.
         --VirtualMeMidlet.transitionTimer;
      }
   }

   static void reloadAll() {
      // Dropping every cached tile image first means the loads below start from an empty cache for
      // these keys.
      for(int tile = 0; tile < tileKeys.length; ++tile) {
         NGameMidlet.images.remove(tileKeys[tile]);
      }

      System.gc();
      // Tile 1 reloads tiles 0 and 8 itself, and tile 14 is loaded again after the others.
      loadTile(14);
      loadTile(11);
      loadTile(2);
      loadTile(8);
      loadTile(1);
      loadTile(14);
      buildComposite();
      System.gc();
   }

   static void loadStats(int statLevel) {
      short[] stats = new short[12];
      String statLine = NGameMidlet.getStringProperty("stat" + statLevel, "");
      // The line is "stat<level>" split on commas. Indexes 0 to 12 are read below, so the line
      // must supply at least 13 values.
      stats = VirtualMeMidlet.parseShortArray(statLine, ',', 14);
      minLevel = stats[0];
      frameState[0] = stats[1];
      frameState[1] = stats[2];
      // One stat sets the frame window for tiles 1, 3, 10 and 13 together, and stats[4] is shared
      // by tiles 4 and 5.
      frameState[3] = stats[2];
      frameState[10] = stats[2];
      frameState[13] = stats[2];
      frameState[9] = stats[3];
      frameState[4] = stats[4];
      frameState[5] = stats[4];
      frameState[6] = stats[5];
      frameState[7] = stats[6];
      frameState[2] = stats[7];
      frameState[8] = stats[8];
      frameState[14] = stats[9];
      frameState[11] = stats[10];
      frameState[12] = stats[11];
      speedStat = stats[12];
   }

   static int computeLevel() {
      int bronze = 0;
      int silver = 0;
      int gold = 0;

      // Only medal values 2, 3 and 4 are counted; any other value adds nothing.
      for(int medal = 0; medal < PlayLevel.medals.length; ++medal) {
         if (PlayLevel.medals[medal] == 2) {
            ++bronze;
         } else if (PlayLevel.medals[medal] == 3) {
            ++silver;
         } else if (PlayLevel.medals[medal] == 4) {
            ++gold;
         }
      }

      // Checked from best to worst. For example, 12 medals of value 2 and 3 of value 3 give a
      // total of 15 and silver+gold of 3, so the result is 4.
      if (gold >= 20) {
         return 7;
      } else if (silver + gold >= 20) {
         return 6;
      } else if (bronze + silver + gold >= 20) {
         return 5;
      } else if (bronze + silver + gold >= 10) {
         return 4;
      } else if (bronze + silver + gold >= 5) {
         return 3;
      } else {
         return bronze + silver + gold >= 2 ? 2 : 1;
      }
   }

   // steps through the six activities, skipping the locked ones between minLevel and 4
   static int rotateIndex(int index, int delta) {
      // A single add-and-wrap is enough for deltas between -6 and 6; the callers here pass ±1 and
      // the wheel offsets -2..2.
      index += delta;
      if (index < 0) {
         index += 6;
      } else if (index >= 6) {
         index -= 6;
      }

      // For example, with minLevel 2, stepping +1 from 1 lands on 2 and jumps ahead 2 to 4;
      // stepping -1 from 4 lands on 3 and jumps back 2 to 1. With minLevel 4 or more, nothing is
      // skipped.
      if (index >= minLevel && index < 4) {
         if (delta >= 0) {
            index += 4 - minLevel;
         } else {
            index -= 4 - minLevel;
         }

         if (index < 0) {
            index += 6;
         } else if (index >= 6) {
            index -= 6;
         }
      }

      return index;
   }

   static void buildComposite() {
      NGameMidlet.images.remove("compface");
      System.gc();
      Image image = DirectUtils.createImage(faceWidth, faceHeight, 0);
      Graphics graphics = image.getGraphics();
      // The origin is moved to the horizontal centre and to faceHeight - mouthY, so a part drawn
      // at y = mouthY lands on the image's bottom row.
      graphics.translate(faceWidth / 2, faceHeight - mouthY);
      drawPart(graphics, 7, 0, mouthY, 33, 0);
      drawPart(graphics, 6, 0, noseY, 33, 0);
      // The two eye tiles share eyesY but use different x positions, anchors and transforms, so
      // they sit on either side of the centre line.
      drawPart(graphics, 4, -1, eyesY, 40, 0);
      drawPart(graphics, 5, 0, eyesY, 36, 8192);
      NGameMidlet.images.put("compface", image);
   }

   static void drawPart(Graphics graphics, int tile, int x, int y, int anchor, int transform) {
      // Each part is cached, drawn and removed straight away, so only one part image is held at a
      // time while composing.
      VirtualMeMidlet.cacheImage(tileKeys[tile], tileWidths[tile], tileHeights[tile], frameIndex[tile], frameMax[tile]);
      VirtualMeMidlet.drawCachedImage(graphics, tileKeys[tile], x, y, anchor, transform);
      NGameMidlet.images.remove(tileKeys[tile]);
   }

   protected void handleKeyPressed(int keyCode) {
      synchronized(midlet) {
         // Key code -7 in any state other than 105 goes to 105 without processing the key further.
         if (NGameMidlet.state != 105 && keyCode == -7) {
            VirtualMeMidlet.changeState(105);
            return;
         }

         int gameAction = ((Canvas)NGameMidlet.canvas).getGameAction(keyCode);
         String animKey;
         int direction;
         switch(NGameMidlet.state) {
         case 102:
            direction = -1;
            switch(gameAction) {
            case Canvas.UP:
               direction = 1;
               break;
            case Canvas.LEFT:
               direction = 0;
               break;
            case Canvas.RIGHT:
               direction = 2;
               break;
            case Canvas.DOWN:
               direction = 3;
               break;
            case Canvas.FIRE:
               direction = 4;
               break;
            case Canvas.GAME_A:
               direction = 5;
            }

            if (direction >= 0) {
               // With levelNumber 4 this looks up property "lv.4.anim" and appends the key name
               // for the direction, e.g. the entry at keyNames[1] for UP.
               animKey = "lv." + levelNumber + ".anim";
               StickFigure.setAnimation(NGameMidlet.getStringProperty(animKey, "") + PlayLevel.keyNames[direction]);
            }
            break;
         case 103:
            handleGameKey(keyCode, gameAction);
            break;
         case 105:
            // Keys are ignored until the current rotation finishes, so targetIndex cannot change
            // mid-step.
            if (animating) {
               break;
            }

            if (keyCode == -6) {
               // Key code -6 acts as FIRE in this state.
               gameAction = Canvas.FIRE;
            } else if (keyCode == -7) {
               VirtualMeMidlet.changeState(10);
               return;
            }

            switch(gameAction) {
            case Canvas.LEFT:
               // Only the target is set here; tick calls commitSelection each frame to rotate the
               // wheel and writes currentTier when it stops.
               targetIndex = rotateIndex(VirtualMeMidlet.currentTier, -1);
               moveStep = -6;
               animating = true;
               onSoundEvent(1, 1);
               break;
            case Canvas.RIGHT:
               targetIndex = rotateIndex(VirtualMeMidlet.currentTier, 1);
               moveStep = 6;
               animating = true;
               onSoundEvent(3, 1);
               break;
            case Canvas.FIRE:
            case Canvas.GAME_A:
               // Tier 5 goes to 102, tier 4 to 103, and a tier below minLevel to 106. Tiers from
               // minLevel to 3 do nothing on FIRE.
               if (VirtualMeMidlet.currentTier == 5) {
                  VirtualMeMidlet.changeState(102);
               } else if (VirtualMeMidlet.currentTier == 4) {
                  VirtualMeMidlet.changeState(103);
               } else if (VirtualMeMidlet.currentTier < minLevel) {
                  VirtualMeMidlet.changeState(106);
               }
            }
            break;
         case 106:
            if (animating) {
               break;
            }

            if (keyCode == -6) {
               gameAction = Canvas.FIRE;
            } else if (keyCode == -7) {
               VirtualMeMidlet.changeState(105);
               return;
            }

            switch(gameAction) {
            case Canvas.LEFT:
               // At the ends the target is clamped to the current index and no animation starts,
               // so the medal row does not wrap.
               targetIndex = currentIndex - 1;
               if (targetIndex < 0) {
                  targetIndex = 0;
               } else {
                  moveStep = -12;
                  animating = true;
                  onSoundEvent(1, 1);
               }
               break;
            case Canvas.RIGHT:
               targetIndex = currentIndex + 1;
               if (targetIndex >= medalCount) {
                  targetIndex = medalCount - 1;
               } else {
                  animating = true;
                  moveStep = 12;
                  onSoundEvent(3, 1);
               }
               break;
            case Canvas.FIRE:
               ((NGameMidlet)midlet).setPaused(true);
               VirtualMeMidlet.changeState(101);
            }
            break;
         default:
            break;
         }
      }

      ((NGameMidlet)midlet).requestRepaint();
   }

   protected void handleGameKey(int keyCode, int gameAction) {
      int lastFrame;
      switch(gameAction) {
      case Canvas.UP:
         // A new scroll starts only when none is running; scrollHold records the direction so tick
         // keeps scrolling while the key is held.
         if (scrollSpeed == 0) {
            scrollSpeed = -6;
            scrollHold = -1;
         }

         onSoundEvent(2, 1);
         break;
      case Canvas.LEFT:
         if (scrollSpeed == 0) {
            // Frames cycle inside a window of frameState frames starting at frameMin, wrapping at
            // frameMax. For example, with frameMin 10, frameState 4 and frameMax 12, lastFrame is
            // 13 - 12 = 1 and the window is 10, 11, 0, 1: LEFT at 10 goes to 1, and LEFT at 0
            // becomes -1 + 12 = 11.
            if (frameIndex[selected] == frameMin[selected]) {
               lastFrame = frameMin[selected] + frameState[selected] - 1;
               if (lastFrame >= frameMax[selected]) {
                  lastFrame -= frameMax[selected];
               }

               frameIndex[selected] = (short)lastFrame;
            } else if (--frameIndex[selected] < 0) {
               frameIndex[selected] += frameMax[selected];
            }

            // Frames are not changed during a scroll, since selected is about to move.
            loadTile(selected);
         }

         onSoundEvent(1, 1);
         break;
      case Canvas.RIGHT:
         if (scrollSpeed == 0) {
            lastFrame = frameMin[selected] + frameState[selected] - 1;
            if (lastFrame >= frameMax[selected]) {
               lastFrame -= frameMax[selected];
            }

            // With the same numbers, RIGHT at 1 returns to 10, and RIGHT at 11 becomes 12 - 12 =
            // 0.
            if (frameIndex[selected] == lastFrame) {
               frameIndex[selected] = frameMin[selected];
            } else if (++frameIndex[selected] >= frameMax[selected]) {
               frameIndex[selected] -= frameMax[selected];
            }

            loadTile(selected);
         }

         onSoundEvent(3, 1);
         break;
      case Canvas.DOWN:
         if (scrollSpeed == 0) {
            scrollSpeed = 6;
            scrollHold = 1;
         }

         onSoundEvent(0, 1);
      }

   }

   protected void handleKeyReleased(int keyCode) {
      synchronized(midlet) {
         switch(NGameMidlet.state) {
         case 103:
            switch(((Canvas)NGameMidlet.canvas).getGameAction(keyCode)) {
            case Canvas.UP:
            case Canvas.DOWN:
               // Clearing the hold does not stop the scroll at once; tick stops it at the next
               // full icon step, so the strip always rests aligned.
               scrollHold = 0;
               return;
            case Canvas.LEFT:
            case 3:
            case 4:
            case Canvas.RIGHT:
            default:
               return;
            }
         default:
         }

      }
   }

   void enterFidgetState() {
      // Sets up the 105 view: the wheel rests at angle 64, with the same radius 96 that
      // commitSelection and drawSelectScreen use.
      phase = 64;
      drawPos[0] = centerX + (96 * NGameMidlet.cos(phase) >> 14);
      drawPos[1] = centerY - (96 * NGameMidlet.sin(phase) >> 14);
      animating = false;
      NGameMidlet.loadImage("activicons");
      NGameMidlet.loadImage("uibracket");
      StickFigure.setAnimation("fidget");
   }

   void enterMedalState() {
      phase = 64;
      drawPos[0] = 0 + (51 * NGameMidlet.cos(phase) >> 14);
      drawPos[1] = 20 - (51 * NGameMidlet.sin(phase) >> 14);
      animating = false;
      NGameMidlet.loadImage("medals");
      NGameMidlet.loadImage("uibracket");
      // Starts on the last medal; the message shows the 1-based index.
      medalCount = PlayLevel.countTiers(VirtualMeMidlet.currentTier + 1);
      currentIndex = medalCount - 1;
      targetIndex = currentIndex;
      message = Localizer.getString(17, new String[]{Integer.toString(currentIndex + 1)});
   }

   void setMessage(boolean withDetails, boolean withExtra, int value) {
      // Five seconds from now; tick leaves states 104 and 111 once this passes.
      deadline = NGameMidlet.currentTime() + 5000L;
      this.lines[0] = Localizer.getString(9);
      if (withDetails) {
         this.lines[1] = Localizer.getString(7);
         this.lines[2] = Localizer.getString(8);
      } else {
         // Unused rows are blanked rather than skipped, so drawMessage always draws five rows at
         // fixed positions.
         this.lines[1] = "";
         this.lines[2] = "";
      }

      this.lines[3] = (new Integer(value)).toString();
      if (withExtra) {
         this.lines[4] = Localizer.getString(15);
      } else {
         this.lines[4] = "";
      }

   }

   // advances the wheel rotation; returns true once the step is finished
   boolean stepAnimation(int originX, int originY, int radius, int range) {
      boolean finished = false;
      // The phase moves until it has travelled range away from 64, then snaps back to 64 with
      // currentIndex set to the target. Drawing from the new index at the rest angle makes the
      // items look advanced by one slot. For example, step 6 with range 21 gives 70, 76, 82, 88,
      // and finishes on the fourth tick since 88 ≥ 85.
      phase += moveStep;
      if (moveStep < 0 && phase <= 64 - range) {
         animating = false;
         currentIndex = targetIndex;
         phase = 64;
         finished = true;
      } else if (moveStep > 0 && phase >= 64 + range) {
         animating = false;
         currentIndex = targetIndex;
         phase = 64;
         finished = true;
      }

      // Computed after any reset, so a finished step is drawn at the rest angle rather than at the
      // overshoot.
      drawPos[0] = originX + (radius * NGameMidlet.cos(phase) >> 14);
      drawPos[1] = originY - (radius * NGameMidlet.sin(phase) >> 14);
      return finished;
   }

   void commitSelection() {
      // Range 21 matches the 21-unit spacing between icons in drawSelectScreen, so one finished
      // step moves the wheel exactly one icon.
      if (this.stepAnimation(centerX, centerY, 96, 21)) {
         VirtualMeMidlet.currentTier = targetIndex;
      }
   }

   void updateMedals() {
      // With step 12 and range 32, the phase runs 76, 88, 100 and finishes on the third tick.
      if (this.stepAnimation(0, 20, 51, itemSpacing)) {
         currentIndex = targetIndex;
         message = Localizer.getString(17, new String[]{Integer.toString(currentIndex + 1)});
      }
   }

   protected void tick() {
      synchronized(midlet) {
         switch(NGameMidlet.state) {
         case 102:
            if (StickFigure.currentAnimation == null) {
               StickFigure.setAnimation("fidget");
            }
            break;
         case 103:
            if (scrollSpeed != 0) {
               // At 6 pixels per tick and iconStep 18, selected changes every third tick, wrapping
               // from 0 to tileCount - 1 and back.
               scrollPos += scrollSpeed;
               if (Math.abs(scrollPos) >= iconStep) {
                  selected += scrollSpeed < 0 ? -1 : 1;
                  if (selected < 0) {
                     selected = tileCount - 1;
                  } else if (selected >= tileCount) {
                     selected = 0;
                  }

                  scrollPos = 0;
                  if (scrollHold == 0) {
                     scrollSpeed = 0;
                  }
               }
            }
            break;
         case 104:
         case 111:
            if (deadline < NGameMidlet.currentTime()) {
               // With lives left, play returns to state 105; otherwise the state becomes 10, with
               // lastState recording 105.
               if (PlayLevel.lives > 0) {
                  VirtualMeMidlet.changeState(105);
               } else {
                  VirtualMeMidlet.changeState(10);
                  VirtualMeMidlet.lastState = 105;
               }
            }
            break;
         case 105:
            if (animating) {
               this.commitSelection();
            }
            break;
         case 106:
            if (animating) {
               this.updateMedals();
            }
            break;
         case 107:
            // The exit comes 3500 ms after the deadline, the same moment drawFace stops drawing
            // its second phase.
            if (deadline + 3500L < NGameMidlet.currentTime()) {
               if (stage == 7) {
                  VirtualMeMidlet.changeState(111);
               } else {
                  StickFigure.setAnimation("fidget");
                  VirtualMeMidlet.changeState(103);
               }
            }
         }

         StickFigure.updateAnimation();
         // Paints directly into screenGraphics only when a paint lock exists, holding both the
         // midlet monitor and that lock.
         if (((NGameMidlet)midlet).paintLock != null) {
            synchronized(((NGameMidlet)midlet).paintLock) {
               midlet.paint(NGameMidlet.screenGraphics);
            }
         }
      }
   }

   // fixed-point trigonometry: results are scaled by 2^14
   static int offsetX(int angle, int radius) {
      return radius * NGameMidlet.cos(angle) >> 14;
   }

   static int offsetY(int angle, int radius) {
      // Negated so that a positive sine moves the point up the screen, where y grows downward.
      return -radius * NGameMidlet.sin(angle) >> 14;
   }

   static void drawSelectScreen(Graphics graphics) {
      ((NGameMidlet)midlet).clearScreen(graphics, 15724527);
      graphics.setColor(11908533);
      // Colours are packed RGB ints; coordinates are relative to the screen centre, as the
      // screenHeight / 2 offsets below show.
      graphics.fillArc(-133, -37, 266, 266, 0, 360);
      NGameMidlet.loadImage("activicons");

      int index;
      for(index = -2; index <= 2; ++index) {
         // Five icons at angles phase - 42 to phase + 42. Each icon's frame comes from
         // rotateIndex, so the neighbours skip locked tiers in the same way navigation does.
         NGameMidlet.drawFrame(graphics, "activicons", centerX + offsetX(phase + index * 21, 96), centerY + offsetY(phase + index * 21, 96), rotateIndex(VirtualMeMidlet.currentTier, -index), 6, Graphics.BOTTOM | Graphics.HCENTER);
      }

      NGameMidlet.loadImage(smallIconsKey);
      // Tiers 0–3 each own four medal slots starting at tier × 4.
      index = VirtualMeMidlet.currentTier * 4;
      if (VirtualMeMidlet.currentTier < 4) {
         for(int slot = 0; slot < 4; ++slot) {
            byte medal = PlayLevel.medals[index + slot];
            int frame;
            // Medal values 2, 3 and 4 map to frames 1, 2 and 3; anything below 2 shows frame 0.
            if (medal < 2) {
               frame = 0;
            } else {
               frame = medal - 1;
            }

            NGameMidlet.drawFrame(graphics, smallIconsKey, -13 + 8 * slot, -NGameMidlet.screenHeight / 2 + 3, frame, 4, Graphics.TOP | Graphics.HCENTER);
         }
      }

      VirtualMeMidlet.drawCachedImage(graphics, "uibracket", -33, -NGameMidlet.screenHeight / 2 + 10, Graphics.LEFT | Graphics.TOP, 0);
      VirtualMeMidlet.drawCachedImage(graphics, "uibracket", 15, -NGameMidlet.screenHeight / 2 + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
      drawPortrait(graphics, centerX, faceY - 24, false);
   }

   static void drawMedalScreen(Graphics graphics) {
      ((NGameMidlet)midlet).clearScreen(graphics, 15724527);
      graphics.setColor(11908533);
      graphics.fillArc(-133, -37, 266, 266, 0, 360);
      drawPortrait(graphics, centerX, faceY - 24, false);
      int origin = 0;
      int last = 0;
      int first = -medalCount + 1;
      int medalBase = VirtualMeMidlet.currentTier * 4;

      // medalIndex is currentIndex - slot, which here runs from medalCount - 1 down to 0. For
      // example, medalCount 3 and currentIndex 1 give slots -1, 0, 1 at angles phase - 32, phase,
      // phase + 32 and show medals 2, 1, 0.
      for(int slot = first + currentIndex; slot <= last + currentIndex; ++slot) {
         int x = 0 + offsetX(phase + slot * itemSpacing, 51);
         int y = 20 + offsetY(phase + slot * itemSpacing, 51);
         int medalIndex = currentIndex + slot * -1;
         if (medalIndex < 0) {
            medalIndex = Math.abs(medalCount - Math.abs(medalIndex));
         }

         if (medalIndex >= medalCount) {
            medalIndex = Math.abs(medalCount - Math.abs(medalIndex));
         }

         // Frame is the medal value minus one, read from the current tier's block of four.
         NGameMidlet.drawFrame(graphics, "medals", x, y, PlayLevel.medals[medalBase + medalIndex] - 1, 4, Graphics.BOTTOM | Graphics.HCENTER);
      }

      VirtualMeMidlet.drawCachedImage(graphics, "uibracket", -33, -NGameMidlet.screenHeight / 2 + 10, Graphics.LEFT | Graphics.TOP, 0);
      VirtualMeMidlet.drawCachedImage(graphics, "uibracket", 15, -NGameMidlet.screenHeight / 2 + 10, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
      graphics.setColor(0);
      graphics.drawString(message, 0, -NGameMidlet.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
   }

   public void paint(Graphics graphics) {
      NGameMidlet.resetClip(graphics);
      // Before init, renderer is null and the palette and images are not ready, so only the
      // starfield is drawn.
      if (renderer == null) {
         VirtualMeMidlet.paintStarfield(graphics);
      } else {
         synchronized(midlet) {
            switch(NGameMidlet.state) {
            case 101:
               VirtualMeMidlet.menuView.render(graphics);
               break;
            case 102:
               ((NGameMidlet)midlet).clearScreen(graphics, 12995146);
               DirectGraphics stageGraphics = DirectUtils.getDirectGraphics(graphics);
               // The stage is drawn as two layers, each a trapezoid with an ellipse at its base;
               // the second, slightly smaller layer sits on top of the first.
               stageGraphics.fillPolygon(new int[]{31, 62, -62, -31}, 0, new int[]{-64, 42, 42, -64}, 0, 4, -2720901);
               graphics.setColor(14056315);
               graphics.fillArc(-62, 27, 122, 32, 0, 360);
               stageGraphics.fillPolygon(new int[]{29, 60, -60, -29}, 0, new int[]{-64, 42, 42, -64}, 0, 4, -2190188);
               graphics.setColor(16244446);
               graphics.fillArc(-60, 29, 120, 28, 0, 360);
               drawPortrait(graphics, 0, 20, false);
               break;
            case 103:
               drawTileScreen(graphics);
               break;
            case 104:
            case 111:
               drawMessage(graphics);
               break;
            case 105:
               drawSelectScreen(graphics);
               break;
            case 106:
               drawMedalScreen(graphics);
               break;
            case 107:
               // States 108 to 110 draw nothing in this method.
               drawFace(graphics);
            case 108:
            case 109:
            case 110:
            }
         }

      }
   }

   void drawMessage(Graphics graphics) {
      Font font = graphics.getFont();
      ((NGameMidlet)midlet).clearScreen(graphics, 0);
      graphics.setColor(16777215);

      for(int line = 0; line < this.lines.length; ++line) {
         // Rows are two baselines apart, running from 4 baselines above the origin (row 0) to 4
         // below (row 4).
         graphics.drawString(this.lines[line], 0, (line * 2 - 4) * font.getBaselinePosition(), Graphics.TOP | Graphics.HCENTER);
      }

   }

   static void drawFace(Graphics graphics) {
      DirectGraphics faceGraphics = DirectUtils.getDirectGraphics(graphics);
      // For 1.5 s after the deadline, one ring is drawn on a cleared background; until 3.5 s, a
      // shifted ring is drawn on another background. After that, no clear happens and only the box
      // below is drawn.
      if (deadline + 1500L > NGameMidlet.currentTime()) {
         ((NGameMidlet)midlet).clearScreen(graphics, 0);
         graphics.setColor(8421504);
         graphics.fillArc(-27, -38, 54, 54, 0, 180);
         graphics.setColor(0);
         graphics.fillArc(-17, -28, 34, 34, 0, 180);
      } else if (deadline + 3500L > NGameMidlet.currentTime()) {
         ((NGameMidlet)midlet).clearScreen(graphics, 16711680);
         graphics.setColor(8421504);
         graphics.fillArc(-38, -49, 54, 54, 45, 180);
         graphics.setColor(16711680);
         graphics.fillArc(-28, -39, 34, 34, 45, 180);
      }

      graphics.setColor(8421504);
      graphics.fillRect(-32, -12, 64, 50);
      graphics.setColor(12632256);
      graphics.fillRect(-27, -7, 54, 40);
      graphics.setColor(0);
      graphics.fillArc(-10, -2, 20, 20, 0, 360);
      faceGraphics.fillPolygon(new int[]{-1, 1, 10, -10}, 0, new int[]{7, 7, 26, 26}, 0, 4, -16777216);
   }

   static void drawTileScreen(Graphics graphics) {
      directGraphics = DirectUtils.getDirectGraphics(graphics);
      // Both images are loaded on the first call only; the presence of "smallarrow" stands for
      // both.
      if (!NGameMidlet.images.containsKey("smallarrow")) {
         NGameMidlet.loadImage("smallarrow");
         NGameMidlet.loadImage("makeicon");
      }

      ((NGameMidlet)midlet).clearScreen(graphics, 16777215);
      graphics.setColor(3407871);
      // The panel spans from panelX to panelRight in screen pixels, shifted to the centred origin;
      // the brackets mark its two edges, the second one mirrored.
      graphics.fillRect(panelX - NGameMidlet.screenWidth / 2, panelY - NGameMidlet.screenHeight / 2, panelRight - panelX, panelHeight);
      NGameMidlet.loadImage("makebracket");
      NGameMidlet.drawImage(graphics, "makebracket", panelX - NGameMidlet.screenWidth / 2, panelY - NGameMidlet.screenHeight / 2, Graphics.TOP | Graphics.RIGHT);
      VirtualMeMidlet.drawCachedImage(graphics, "makebracket", panelRight - NGameMidlet.screenWidth / 2, bracketY - NGameMidlet.screenHeight / 2, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
      drawTaskbar(graphics);
      VirtualMeMidlet.drawCachedImage(graphics, "smallarrow", -NGameMidlet.screenWidth / 2 + 4, -NGameMidlet.screenHeight / 2 + 1, Graphics.TOP | Graphics.LEFT, 0);
      VirtualMeMidlet.drawCachedImage(graphics, "smallarrow", -NGameMidlet.screenWidth / 2 + 4, NGameMidlet.screenHeight / 2, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
      drawPortrait(graphics, 12, 17, false);
   }

   static void drawTaskbar(Graphics graphics) {
      NGameMidlet.loadImage("/taskbar.png");
      graphics.setColor(3014655);
      graphics.fillRect(-NGameMidlet.screenWidth / 2 + 2, -iconStep / 2, 20, 19);
      // The taskbar image is drawn twice with rotations, so its height becomes the bar's width,
      // which is why barSize is read from getHeight.
      VirtualMeMidlet.drawCachedImage(graphics, "/taskbar.png", -NGameMidlet.screenHeight / 2, 0, Graphics.BOTTOM | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
      VirtualMeMidlet.drawCachedImage(graphics, "/taskbar.png", -NGameMidlet.screenHeight / 2, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
      Image taskbar = (Image)NGameMidlet.images.get("/taskbar.png");
      int barSize = taskbar != null ? taskbar.getHeight() : 0;
      // Icons are clipped to the bar, leaving 14 pixels at the top and 15 at the bottom for the
      // arrows. If the image is missing, barSize is 0 and nothing shows.
      graphics.clipRect(-NGameMidlet.screenWidth / 2, -NGameMidlet.screenHeight / 2 + 14, barSize, NGameMidlet.screenHeight - 29);

      // Seven icons centred on selected, iconStep apart and shifted by scrollPos, so the strip
      // slides during a scroll; indexes wrap around tileCount.
      for(int offset = -3; offset <= 3; ++offset) {
         int tile = selected + offset;
         if (tile < 0) {
            tile += tileCount;
         } else if (tile >= tileCount) {
            tile -= tileCount;
         }

         // tiles without unlocked frames show the last icon
         if (frameState[tile] < 2) {
            tile = visibleTiles - 1;
         }

         NGameMidlet.drawFrame(graphics, "makeicon", barSize / 2 - NGameMidlet.screenHeight / 2, offset * iconStep - scrollPos, tile, visibleTiles, Graphics.HCENTER | Graphics.VCENTER);
      }

      NGameMidlet.resetClip(graphics);
   }

   static synchronized void drawPortrait(Graphics graphics, int x, int y, boolean drawExtras) {
      NGameMidlet.resetClip(graphics);
      StickFigure.centerX = x;
      StickFigure.centerY = y;
      // The current frames of tiles 10, 13 and 1 serve as palette indexes here, so those tiles'
      // frames must stay below paletteSize.
      StickFigure.redColor = colors[frameIndex[10]];
      StickFigure.darkColor = colors[frameIndex[13]];
      StickFigure.lightColor = colors[frameIndex[1]];
      StickFigure.paint(graphics, drawExtras);
   }
}
