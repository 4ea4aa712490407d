package com.nokia.mid.appl.casino.common;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.casino.holdem.HoldemPlayer;

/**
 * Holds the images named in resourceNames, each loaded on first use. resourceNames and frameCounts
 * share one index per image, so both must keep the same length and order.
 */
public class GraphicsAssets {
    public static final String[] resourceNames = {
    	"background",	//0
       "title",			//1
       "numbers-black",	//2
       "numbers-red",	//3
       "suits-small",	//4
       "cards",			//5
       "bar",			//6
       "faces/0",		//7
       "faces/1",		//8
       "faces/2",		//9
       "faces/3",		//10
       "faces/4",		//11
       "faces/5",		//12
       "faces/6",		//13
       "faces/7",		//14
       "faces/8",		//15
       "faces/9",		//16
       "faces/10",		//17
       "faces/11",		//18
       "faces/12",		//19
       "faces/13",		//20
       "faces/14",		//21
       "faces/15",		//22
       "faces/16",		//23
       "faces/17",		//24
       "faces/18",		//25
       "faces/19",		//26
       "border",		//27
       "pot",			//28
       "dialog",		//29
       "numbers",		//30
       "dealer",		//31
       "opt",			//32
       "sunset",		//33
       "cardshadow",	//34
       "common/inky",	//35
       "common/octopi",	//36
       "playerinfo",	//37
       "dialog2",		//38
       "circle",		//39
       "common/logo",	//40
       "blackjack/cursor", //41
    };
    /**
     * Frames per image. A positive count means frames side by side, a negative count means frames
     * stacked vertically, and 0 is treated as one whole image. For example, a 130 px wide strip
     * with 13 frames gives cells 10 px wide.
     */
    public static final int[] frameCounts = {
         1, //"background",        0
         1, //"title",             1
        13, //"numbers-black",     2
        13, //"numbers-red",       3
         4, //"suits-small",       4
         2, //"cards",             5
         1, //"bar",               6
         3, //"faces/0",           7
         3, //"faces/1",           8
         3, //"faces/2",           9
         3, //"faces/3",           10
         3, //"faces/4",           11
         3, //"faces/5",           12
         3, //"faces/6",           13
         3, //"faces/7",           14
         3, //"faces/8",           15
         3, //"faces/9",           16
         3, //"faces/10",          17
         3, //"faces/11",          18
         3, //"faces/12",          19
         3, //"faces/13",          20
         3, //"faces/14",          21
         3, //"faces/15",          22
         3, //"faces/16",          23
         3, //"faces/17",          24
         3, //"faces/18",          25
         3, //"faces/19",          26
         1, //"border",            27
         1, //"pot",               28
         1, //"dialog",            29
        11, //"numbers",           30
         1, //"dealer",            31
         1, //"opt",               32
         1, //"sunset",            33
         1, //"cardshadow",        34
   		 1, //"common/inky",       35
   		 1, //"common/octopi",     36
   		 1,							//playerinfo
   		 1,							//dialog2
   		 1,							//circle
   		 1,  						//common/logo
   		 2,  						//blackjack/cursor
    };

	public static Graphics graphics;
	private static Image[] images;
	/**
	 * Both arrays hold two entries per image: [n*2] is the width and [n*2+1] the height. cellSizes
	 * holds one frame and imageSizes the whole image.
	 */
	public static int[] cellSizes;
	public static int[] imageSizes;
	private static int offsetX, offsetY, clipWidth, clipHeight;
	
	/**
	 * Allocates the shared static arrays; every other method uses them, so an instance must be
	 * created once first.
	 */
	public GraphicsAssets() {
		int len = resourceNames.length * 2;
		images = new Image[resourceNames.length];
		cellSizes = new int[len];
		imageSizes = new int[len];
	}

	/**
	 * Drops the references so the images can be reclaimed. Later draws reload them on demand, and
	 * the size tables keep their values.
	 */
	public static void releaseImages() {
		for (int i=0; i<resourceNames.length; i++) {
			if (images[i] != null) {
				images[i] = null;
			}
		}
		System.gc();
	}
   
	/**
	 * Preloads only the face images, indices 7 to 26. Because of &&, loading stops at the first
	 * failure.
	 */
	public static boolean loadAll() {
		boolean ok = true;
		
		for (int i = 7; i <= 26; i++) {
			ok =  ok && loadImage(i);
		}
		
		return ok;
	}
	
    public static boolean loadImage(int i) {
		// If the image is already loaded, don't need to do it again
		if (images[i] != null) return true;
		try {
			// From here i indexes the size tables and i/2 is the image index, which is also what
			// the catch block uses to name the file.
			i *= 2;
			images[i/2] = Image.createImage("/images/" + resourceNames[i/2] + ".png");
			if (frameCounts[i/2] < 0) {
				cellSizes[i] = images[i/2].getWidth();
				// A vertical strip is divided by height; Math.abs keeps the cell height positive
				// for the negative count.
				cellSizes[i+1] = Math.abs(images[i/2].getHeight() / frameCounts[i/2]);
			} else {
				// A count of 0 divides by 1, so the whole image is one cell.
				cellSizes[i] = images[i/2].getWidth() / (frameCounts[i/2]==0?1:frameCounts[i/2]);
				cellSizes[i+1] = images[i/2].getHeight();
			}
			imageSizes[i] = images[i/2].getWidth();
			imageSizes[i+1] = images[i/2].getHeight();
		} catch (Exception e) {
			System.out.println("Unable to load image: /images/" + resourceNames[i/2] + ".png");
			return false;
		}
		return true;
    }
	
    public static int getImageWidth(int i) {
		if (images[i] == null) loadImage(i);
		return images[i].getWidth();
    }
    
    public static int getImageHeight(int i) {
		if (images[i] == null) loadImage(i);
		return images[i].getHeight();
    }

    /**
     * Draws the players info. bar (next to silhouete) in the horizontal position
     */
    public static void drawPlayerPanel(HoldemPlayer p) {
        graphics.setClip(p.posX, p.posX, 100, 50);
        drawImage(p.posX, p.posY, 29, 0);
        
        graphics.setColor(255, 255, 255);
        graphics.setFont(GameUtil.smallFont);
        
        drawString(p.name, p.posX+45, p.posY+10+GameUtil.offset, 0);
        drawFrame(p.posX+4, p.posY+4, p.faceImage, p.faceFrame, 0);
        
        drawNumbers(""+p.balance, p.posX+42, p.posY+29, true);
        drawCard(p.posX+82+35, p.posY+3, p.leftCard); //left
        drawCard(p.posX+82+35+24, p.posY+3, p.rightCard);	//right
        if (p.favorite){
	        drawImage(p.posX + 98, p.posY + 25, 31, 0);
	        }
	    }

    public static void drawCard(int px, int py, Card c) {
    	// An unrevealed card draws nothing. Frame 1 of image 5 is the face side with rank and
    	// suit; any other value draws only that frame.
    	if (!c.revealed) return;
        int pyFaded = c.applyFade(py);
        drawFrame(px, pyFaded, 5, c.hardened, 0);
	    if (c.hardened == 1) {
            int idx = 2;
            // Suits 13 and 0 use the red digits (image 3); all others use the black digits (image
            // 2).
            if (c.suit == 13 || c.suit == 0) idx = 3;
            drawFrame(px+1, pyFaded+2, idx, c.rank, 0);
        	drawFrame(px+8, pyFaded+20, 4, c.suitBase, 0);
        }
    }
    
    /**
     * Resets the clip to full screen since most of the graphics
     * use specific clips to their purposes
     */
    public static void resetClip() {
        graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
    }
    
    /**
     * Draws an entire image object to surface. The image will not be completely inside
     * visible area unless you take caution of its height/width.
     */
    public static void drawImage(int x, int y, int imageIndex, int anchor) {
        if (images[imageIndex] == null) loadImage(imageIndex);
    	// The clip is reset to full screen so a clip left over from an earlier frame draw doesn't
    	// crop this image.
    	graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
        graphics.drawImage(images[imageIndex], x, y, anchor);

    }
    
    /**
     * Creates a one of the three graphics images in image. Image must be in format where it has 3 frames.
     */
    public static Image createFrameImage(int imageNum) {
        Sprite s = new Sprite(images[imageNum], images[imageNum].getWidth(), images[imageNum].getHeight());
    	Image i = Image.createImage(images[imageNum], 0, 0, images[imageNum].getWidth()/3, images[imageNum].getHeight(), Sprite.TRANS_NONE);
    	return i;
    }
    
    /**
     * Draws one frame of a strip image, rotated or flipped by the given DirectGraphics transform.
     */
    public static void drawFrame(int x, int y, int imageNum, int frameNum, int transform) {
    	DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
        if (images[imageNum] == null) loadImage(imageNum);
        if (frameCounts[imageNum] != 0) {
            offsetX = offsetY = 0;
            clipWidth = GameUtil.width;
            clipHeight = GameUtil.height;
	        if (transform == 0) {
	            // Shifts the strip left so the wanted frame falls inside a one-cell clip. For
	            // example, with 10 px cells, frame 3 is drawn 30 px to the left.
	            offsetX = -cellSizes[imageNum*2] * frameNum;
	            offsetY = 0;
	            clipWidth = cellSizes[imageNum*2];
	            clipHeight = cellSizes[imageNum*2+1];
	        } else if (transform == 90) {
	            offsetX = 0;
	            offsetY = -imageSizes[imageNum*2] + cellSizes[imageNum*2] * (frameNum+1);
	            clipWidth = cellSizes[imageNum*2+1];
	            clipHeight = cellSizes[imageNum*2];
	        } else if (transform == 180) {
	            // A mirrored strip counts frames from the right. For example, a 130 px image with
	            // 10 px cells puts frame 0 at -130+10 = -120.
	            offsetX = -imageSizes[imageNum*2] + cellSizes[imageNum*2] * (frameNum+1);
	            offsetY = 0;
	            clipWidth = cellSizes[imageNum*2];
	            clipHeight = cellSizes[imageNum*2+1];
	        } else if (transform == 270) {
	            offsetX = 0;
	            offsetY = -cellSizes[imageNum*2] * frameNum;
	            clipWidth = cellSizes[imageNum*2+1];
	            clipHeight = cellSizes[imageNum*2];
	        } else {
	        	// Any other transform value, such as a flip flag, keeps offset 0 and a
	        	// screen-sized clip, so the whole image is drawn.
	        	graphics.setClip(x, y, clipWidth, clipHeight);
	            dg.drawImage(images[imageNum], x + offsetX, y + offsetY, 0, transform);                	
	        	return;
	        }
        }
    	graphics.setClip(x, y, clipWidth, clipHeight);
        dg.drawImage(images[imageNum], x + offsetX, y + offsetY, 0, transform);
    }

    /**
     * Draws based on image that is considered frameNum to represent the
     * correct frame from the sequence that is non-overlapping. (normal 
     * image file can be read in and this draws it correctly base on frame numbers)
     * 
     * @param px x
     * @param py y
     * @param imgNum image type number
     * @param frameNum the actual frame (based on up down or left >right situation)
     */
    public static void drawFrameAt(int px, int py, int imgNum, int frameNum) {
      if (images[imgNum] == null) loadImage(imgNum);
      
      // Draws without a transform. A 0 count clips to the full screen, and any other count clips
      // to one cell at (px, py).
      if (frameCounts[imgNum] == 0) {
    	  graphics.setClip(0, 0, GameUtil.width, GameUtil.height);
      } else {
	      graphics.setClip(px, py, cellSizes[imgNum*2], cellSizes[imgNum*2+1]);
      }
      if (frameCounts[imgNum] >= 0)
    	  graphics.drawImage(images[imgNum], px - frameNum * cellSizes[imgNum*2], py, 0);
      else
    	  graphics.drawImage(images[imgNum], px, py - frameNum * cellSizes[imgNum*2+1], 0);
    }
    
    /**
     * Draws the background image and, from the middle of the screen, its horizontally mirrored copy.
     */
    public static void drawBackground() {
        drawFrame(0, 0, 0, 0, 0);
        drawFrame(GameUtil.halfWidth, 0, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
		}
      
    /**
     * Draws a string of numbers to desired location. There can be extra prefix on the left
     * 
     * @param s string of numbers to draw (only numbers allowed)
     * @param px x
     * @param py y
     * @param addSymbol draw the prefix symbol before the numbers
     */
    public static void drawNumbers(String s, int px, int py, boolean addSymbol) {
    	// Glyphs are 7 px apart. Frame 10 of image 30 is the prefix symbol, and each digit's
    	// distance from '0' picks its frame. Drawing stops once x reaches 191 for the symbol or
    	// 220 for a digit.
    	int idx = 0;
    	
    	if (addSymbol) {
    		if (px + idx >= 191) return;
    		drawFrameAt(px, py, 30, 10);
    		idx += 7;
    	}
    	for (int i=0; i<s.length(); i++) {
    		int nr = (s.charAt(i) - '0');
    		if (px + idx >= 220) return;
    		drawFrameAt(px + idx, py, 30, nr);
    		idx += 7;
    	}
    }
    
    public static void drawString(String s, int x, int y, int anchor) {
    	graphics.drawString(s, x, y, anchor);
    }

    public static void drawShadowText(String s, int x, int y) {
    	// The black copy, 1 px down and right, is drawn first so the white text sits on top. The
    	// colour is left as white afterwards.
    	graphics.setColor(0,0,0);
    	drawString(s, x+1, y+1, 0);
    	graphics.setColor(255,255,255);
    	drawString(s, x, y, 0);
    }
}
