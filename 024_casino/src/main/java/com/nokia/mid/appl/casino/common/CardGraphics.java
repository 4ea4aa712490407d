/*
 * Loads PNG images from /images/ into a static cache indexed like imageNames on first use, and
 * draws them, whole or one frame at a time, onto the shared graphics field. A frame is one equal
 * cell of a strip image. loadImage divides the width by a positive imageScales entry, or the
 * height by the size of a negative one, and stores the cell size in frameSizes and the full size
 * in imageSizes, two ints per image at imageNum*2. Drawing a frame clips to one cell and shifts
 * the whole strip so the wanted cell lands inside the clip. The constructor must run before any
 * load, because it allocates the arrays, and graphics must be set before any draw.
 */
package com.nokia.mid.appl.casino.common;

import com.nokia.mid.appl.casino.holdem.Player2;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CardGraphics {
        
        /**
         * A null entry means not loaded; unloadImages clears entries and the draw and size methods
         * reload them on demand.
         */
        private static Image[] images; //Loaded images, indexed like imageNames
        
        /**
         * Must be set before any draw call; the frame and image drawing methods reset or narrow
         * its clip as they go.
         */
        public static Graphics graphics; //Graphics object used to draw the images
        
    /**
     * Resource names below /images/ without the .png suffix; a name's position is the image number
     * passed to every load and draw method, e.g. 5 is cards, 29 is dialog and 30 is numbers.
     */
    public static final String[] imageNames = { "background", "title", 
                "numbers-black", "numbers-red", "suits-small", "cards",
            "bar", "faces/0", "faces/1", "faces/2", "faces/3", "faces/4",
            "faces/5", "faces/6", "faces/7", "faces/8", "faces/9",
            "faces/10", "faces/11","faces/12","faces/13", "faces/14",
               "faces/15", "faces/16","faces/17","faces/18", "faces/19",
            "border", "pot", "dialog", "numbers", "dealer", "opt",
      "sunset","cardshadow", "common/inky", "common/octopi", "playerinfo",
      "dialog2", "circle", "common/logo", "blackjack/cursor" };
        
		/**
		 * Frames per image: a positive n splits the width into n equal cells, a negative n splits
		 * the height, and 0 or 1 leaves the image whole. For example numbers-black has 13 frames
		 * and cards has 2.
		 */
		public static final int[] imageScales = {1, 1, 13, 13, 4, 2,
		                 1, 3, 3, 3, 3, 3,
                 			   3, 3, 3, 3, 3,
                			   3, 3, 3, 3, 3,
                 			   3, 3, 3, 3,3,
                 			   1, 1, 1,10, 1, 1, 1, 1, 1, 1, 1,	1, 1, 1, 2 };
                 
        /**
         * Per image, the cell width at imageNum*2 and the cell height at imageNum*2+1, filled by
         * loadImage.
         */
        public static int[] frameSizes;	// frame sizes for all images       
           
        /**
         * Full pixel width and height of each image, laid out like frameSizes; drawRotatedImage
         * uses them to count cells from the far end for 90 and 180 degrees.
         */
        public static int[] imageSizes;

    /**
     * Because the arrays are static, building a second instance drops every loaded image and every
     * recorded size.
     */
    public CardGraphics() {
      images = new Image[imageNames.length];
      int size = imageNames.length * 2;
      
      frameSizes = new int[size];
      imageSizes = new int[size];
    }
        
        /**
         * Drops every cached image; later draws reload each one on first use, and the next load
         * rewrites its sizes.
         */
        public static void unloadImages() {
            for (int i = 0; i < imageNames.length; i++) {
                if (images[i] != null) {
                    images[i] = null;
                }                
            }
            // Asks the VM to collect now so the released bitmaps can free memory before new images
            // are loaded.
            System.gc();
        }
        
        //Preloads the face images (faces/0 to faces/19)
        public static boolean loadCardImages() {
                // The && short-circuits, so after the first failure loadImage is not called for
                // the remaining faces and the result is false.
                boolean loaded = true;

                // 7 and 26 are the positions of faces/0 and faces/19 in imageNames.
                for(int i=7; i<=26; i++) {
                        loaded = loaded && loadImage(i);
                }
                return loaded;
        }
        
        
        /**
         * Returns true if the image was already cached or loads now; if creation throws, the entry
         * stays null, the sizes are left as they were and the result is false.
         */
        public static boolean loadImage(int imageNum) {
                if (images[imageNum] != null)  return true;
                
                try  {
                        String name;
                        
                name = "/images/" + imageNames[imageNum] + ".png";
                int index = imageNum * 2;
                images[imageNum] = Image.createImage(name);
                // Vertical strip: the quotient is negative, so Math.abs turns it into a height,
                // e.g. a 40-pixel-high image with scale -4 gives 40 / -4 = -10, stored as 10.
                if(imageScales[imageNum] < 0) {
                        frameSizes[index] = (images[imageNum].getWidth());
                        frameSizes[index+1] = Math.abs(images[imageNum].getHeight() / imageScales[imageNum]);
                } else {
                        // Horizontal strip; a 0 scale is read as 1 to avoid dividing by zero.
                        // Example: scale 13 and a 130-pixel-wide image give 10-pixel cells.
                        frameSizes[index] = (images[imageNum].getWidth() / ((imageScales[imageNum] == 0) ? 1 : imageScales[imageNum]));
                        frameSizes[index+1] = (images[imageNum].getHeight());
                }

        imageSizes[index] = (images[imageNum].getWidth());
        imageSizes[index+1] = (images[imageNum].getHeight());
        return true;
                }
                catch (Exception e) {
                        System.out.println("Unable to load image: /images/" + imageNames[imageNum] + ".png");
                }
                
                return false;
        }
        
        /**
         * Returns the full image width, not one frame's width, loading the image on first use.
         */
        public static int getImageWidth(int index) {
                if (images[index] == null) loadImage(index);
                return images[index].getWidth();
        }
        
        public static int getImageHeight(int index) {
                if (images[index] == null) loadImage(index);
                return images[index].getHeight();
        }
        
        /**
         * Draws a player's panel at curX/curY: the dialog image, the name, the image numbered by
         * the seat at the frame given by phase, the chip count, both hands and, for the dealer,
         * image 31.
         */
        public static void drawPlayerPanel(Player2 player) {
                graphics.setClip(player.curX, player.curX, 100, 50);
                drawImageAt(player.curX, player.curY, 29, 0);
                graphics.setColor(255,255,255);
                graphics.setFont(GameUtil.smallFont);
                // Anchor 0 is read by MIDP as TOP|LEFT.
                drawText(player.name, player.curX + 45, player.curY + 6, 0);
                
                drawRotatedImage(player.curX + 4, player.curY + 4, player.seat, player.phase, 0);
                // Chips become a decimal string because drawNumber draws one digit frame per
                // character.
                drawNumber(player.chips + "", player.curX + 42, player.curY + 29, true);
                
                int x = player.curX + 82;
                drawSeatBet(x + 28, player.curY + 2, player.hand);
                drawSeatBet(x + 52, player.curY + 2, player.tempHand);
                if (player.dealer) {
                        drawImageAt(player.curX + 92, player.curY + 26, 31, 0);
                }
        }
        
        
    /**
     * Inactive cards draw nothing. An active card draws the cards image at frame phase, and only
     * in phase 1 also its rank digit and small suit on top; offsetPosition may move the y position
     * first.
     */
    public static void drawSeatBet(int x, int y, Card hand) {
                if (hand.active) {
                        y = hand.offsetPosition(y);
                        //The value "5" is the "cards" image
                        drawRotatedImage(x, y, 5, hand.phase, 0);
                        if (hand.phase == 1) {
                                //Red numbers for these suits, black numbers otherwise
                                int imageNum = 2;
                                // Both digit strips have 13 frames, one per rankIndex, so
                                // rankIndex is expected in 0 to 12.
                                if (hand.suitOffset == 13 || hand.suitOffset == 0) {
                                        imageNum = 3;                                        
                                }
                                drawRotatedImage(x+1, y+2, imageNum, hand.rankIndex, 0);
                                //The number "4" stands for the small suits
                                drawRotatedImage(x+8, y+20, 4, hand.suit, 0);
                        }                        
                }
        
        }
        
        /**
         * Restores a full-screen clip after frame drawing has narrowed it.
         */
        public static void resetClip() {
                graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        }
        
        
        public static void drawImageAt(int x, int y, int imageNum, int anchor) { 
                if (images[imageNum] == null) {
                        loadImage(imageNum);
                        
                        if(imageNum == 32) {
                          Image im = images[imageNum]; 
                          int[] array = new int[im.getWidth() * im.getHeight()]; 
                          im.getRGB(array, 0, im.getWidth(), 0, 0, im.getWidth(), im.getHeight());
                        }
                }              
                // Resets the clip first because frame drawing leaves a one-cell clip behind that
                // would cut this image.
                graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                graphics.drawImage(images[imageNum], x, y, anchor);
        }

        /**
         * Returns a new image of the left third of the cached image at full height; the image must
         * already be loaded.
         */
        public static Image cropImage(int imageNum, int clipWidth) {
          Sprite image = new Sprite(images[imageNum], images[imageNum].getWidth(), images[imageNum].getHeight());
          return Image.createImage(images[imageNum], 0, 0, (images[imageNum].getWidth() / 3), images[imageNum].getHeight(), Sprite.TRANS_NONE);
        }
        
    /**
     * Draws one frame through DirectGraphics, passing angle as the manipulation argument. It clips
     * to one cell at (x, y) and shifts the strip so the cell falls inside; 90 and 270 swap the
     * clip's width and height. Any other angle keeps the full-screen clip with no shift. Example
     * at 0: cell width 20 and frameNum 3 give clipX -60, so the strip starts 60 pixels left and
     * its fourth cell shows at x.
     */
    public static void drawRotatedImage(int x, int y, int imageNum, int frameNum, int angle) {
      int clipX = 0, clipY = 0, clipWidth = GameUtil.screenWidth, clipHeight = GameUtil.screenHeight;
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

                if (images[imageNum] == null) {
                        loadImage(imageNum);
                }
                // Scale 0 means the image is not split, so it is drawn whole with the full-screen
                // clip.
                if (imageScales[imageNum] != 0) {
                    clipX = clipY = 0;
                    clipWidth = GameUtil.screenWidth;
                    clipHeight = GameUtil.screenHeight;
                    
                        int i = imageNum * 2;
                        if (angle == 0) {
                                clipX = -frameSizes[i] * (frameNum);
                                clipY = 0;
                                clipWidth = frameSizes[i];
                                clipHeight = frameSizes[i + 1];
                        } else if (angle == 90) {
                                clipX = 0;
                                // Counts cells from the far end of the strip: full width 60, cell
                                // 20 and frameNum 0 give clipY = -60 + 20 = -40.
                                clipY = -imageSizes[i] + frameSizes[i] * (frameNum + 1);
                                clipWidth = frameSizes[i+1];
                                clipHeight = frameSizes[i];
                        } else if (angle == 180) {
                                // Same far-end count on x, because turning by 180 reverses the
                                // order of the cells.
                                clipX = -imageSizes[i] + frameSizes[i] * (frameNum + 1);
                                clipY = 0;
                                clipWidth = frameSizes[i];
                                clipHeight = frameSizes[i + 1];
                        } else if (angle == 270) {
                                clipX = 0;
                                clipY = -frameSizes[i] * (frameNum);
                                clipWidth = frameSizes[i + 1];
                                clipHeight = frameSizes[i];
            }
        }
                graphics.setClip(x, y, clipWidth, clipHeight);
        dg.drawImage(images[imageNum], x + clipX, y + clipY, 0, angle);
    }
    
	/**
	 * Unrotated version of drawRotatedImage: horizontal strips shift left by frameNum cell widths,
	 * negative-scale strips shift up by frameNum cell heights, and scale 0 keeps a full-screen
	 * clip.
	 */
	public static void drawImageFrame(int x, int y, int imageNum, int frameNum) {
				if (images[imageNum] == null)
					loadImage(imageNum);
				if (imageScales[imageNum] == 0) 
					graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				else 
					graphics.setClip(x, y, frameSizes[imageNum * 2], frameSizes[imageNum * 2+1]);
				if (imageScales[imageNum] >= 0)	
                    graphics.drawImage(images[imageNum], x - frameNum * frameSizes[imageNum * 2], y, 0);
				else
					graphics.drawImage(images[imageNum], x, y - frameNum	* frameSizes[imageNum * 2+1], 0);
		}

    /**
     * Draws image 0 at the left edge, then again from centerX with the manipulation value 8192.
     */
    public static void drawBackground() {
                 drawRotatedImage(0,0,0,0,0);
                 drawRotatedImage(GameUtil.centerX,0,0,0,8192);
    }
    
    /**
     * Draws digits from the numbers image (30) in 7-pixel steps, mapping each character to a frame
     * by subtracting 48, and stops once the next one would start at x 191 or beyond. betAmount
     * draws frame 10 first. Example: "45" at x 180 with betAmount draws frame 10 at 180 and 4 at
     * 187, then stops because 194 >= 191.
     */
    public static void drawNumber(String str, int x, int y, boolean betAmount) {
                int xOffset = 0;
                int index;
                int charShift = 7;
                if (betAmount) {
                        if (x + xOffset >= 191)  return;
                        drawImageFrame(x, y, 30, 10);
                        xOffset += charShift;
                }
                for (int i = 0; i < str.length(); i++) {
						index = str.charAt(i) - 48;
						if (x + xOffset >= 191)  return;
						drawImageFrame(x + xOffset, y, 30, index);
						xOffset += charShift;
                }
        }
        

    /**
     * Uses the current colour and font of graphics, so callers set both first.
     */
    public static void drawText(String text, int x, int y, int anchor)
    {       
                graphics.drawString(text, x, y, anchor);
    }

    /**
     * Black copy one pixel down and right, then white on top; graphics is left set to white.
     */
    public static void drawShadowedText(String text, int x, int y)
    {
                 graphics.setColor(0, 0, 0);
                 drawText(text, x + 1, y + 1, 0);
                 graphics.setColor(255, 255, 255);
                 drawText(text, x, y, 0);
    }

    public static void skipFrame(int num) { 
     // Not currently implemented
    }
}
