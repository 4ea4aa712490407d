/*
 * Supplies fixed layout, timing and scoring constants through getter methods, and builds sprite
 * frame arrays from PNG resources. The two loaders read a horizontal image strip from a resource
 * path and pass it to splitFrames. splitFrames cuts the strip into equal-width frames, using the
 * sizes from the matching getters. No state is kept, and each loader call creates new images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that acts as an interface to the platform's resources 
 */
public class GameConfig {
	public int getBoardHeight() {
		return 25;
	}

	public int getBonusScore() {
		return 100;
	}

	public int getBulletCount() {
		return 8;
	}

	public int getCellSize() {
		return 16;
	}

	public int getFrameDelay() {
		return 5000;
	}

	public int getLevelTime() {
		return 1500;
	}

	public int getAnimationSteps() {
		return 5;
	}

	public int getFontHeight() {
		return 14;
	}

	public int getGameHeight() {
		return 160;
	}

	public int getGameWidth() {
		return 128;
	}

	public int getHudHeight() {
		return 46;
	}

	public int getMaxEnemies() {
		return 1000;
	}

   public int getMaxItems()
   {
      return 5;
   }

	public int getMaxScore() {
		return 1000;
	}

	public int getMaxTimer() {
		return 1000;
	}

	public int getMenuHeight() {
		return 126;
	}

	public int getMenuWidth() {
		return 137;
	}

	public int getNumberHeight() {
		return 14;
	}

	public int getNumberWidth() {
		return 12;
	}
	
	/**
	 * Cuts /numbers.png into 12 frames of 12 by 14 pixels. It throws if the resource cannot be
	 * read, because Image.createImage fails on a missing resource.
	 */
	public Image [] loadNumberImages() throws Exception {
		return this.splitFrames(Image
				.createImage("/numbers.png"), 0, 12, getNumberWidth(),
				getNumberHeight());
	}

	public Image [] loadShotImages() throws Exception {
		return this.splitFrames(Image
				.createImage("/shots.png"), 0, 4, getShotWidth(),
				getShotHeight());
	}
	
	public int getPanelBottom() {
		return 126;
	}

	public int getPanelHeight() {
		return 135;
	}

	public int getPlayfieldHeight() {
		return 137;
	}

	public int getPlayfieldTop() {
		return 137;
	}

	public int getPlayfieldWidth() {
		return 137;
	}

	public int getPanelBottomAlt() {
		return 126;
	}

	public int getShotHeight() {
		return 19;
	}

	public int getShotWidth() {
		return 13;
	}

	public int getSmallFontSize() {
		return 14;
	}

	public int getSpawnDelay() {
		return 300;
	}

	/**
	 * Levels 0 to 3 each get their own value. Any other level, including a negative one, falls
	 * back to 1000.
	 */
	public int getSpeedForLevel(int level) {
		int speed = 1000;
		
		switch (level) {
		case 0:
			speed = 9200;
			break;
		case 1:
			speed = 6400;
			break;
		case 2:
			speed = 7400;
			break;
		case 3:
			speed = 9600;
			break;
		}
		
		return speed;
	}

	public int getSpriteSize() {
		return 8;
	}

	public int getStartDelay() {
		return 120;
	}
	
	public int getStartLives() {
		return 2;
	}

	/**
	 * Each frame is a new blank mutable image. The whole source is drawn into it, shifted left by
	 * i times frameWidth, so only frame i's columns fall inside the frame bounds. For the number
	 * strip, frame 3 is drawn at x = -36 and shows source columns 36 to 47. Frames are taken from
	 * the top edge of the source, because the vertical offset stays 0.
	 */
	private Image [] splitFrames(Image source, int row, int frames, int frameWidth, 
								 int frameHeight) {
		int selection_x = 0;
		int selection_y = 0;
			
		Image [] sprites = new Image[frames];
		
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = Image.createImage(frameWidth, frameHeight);
			sprites[i].getGraphics().drawImage(source, selection_x, selection_y, Graphics.LEFT | Graphics.TOP);
			selection_x -= frameWidth;
		}
		
		return sprites;
	}
}
