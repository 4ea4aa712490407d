/*
 * A startup splash widget that fills its area white, centers a background image, draws a message
 * twice with a one-pixel offset and, while running, draws an animation frame. Images are loaded
 * when the widget gains focus and dropped when it loses it. A Timer ticks every 200 ms to step
 * frameIndex back and forth through the frames and repaint the host.
 */
package com.nokia.mid.appl.vira;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This widget is used as wallpaper for startup.   
 *
 */
public class SplashAnimation implements Widget {

	private Image[] frames;

	/**
	 * -1 means there is no frame to draw; paint skips the frame until startAnimation sets this to
	 * 0.
	 */
	private int frameIndex = -1;

	private int direction = 1;

	private Timer timer;

	private TimerTask animTask;

	private boolean running; 

	private Display3 host;

	private Image background = null;

	private int messageId;

	private Rect parentView;

	public SplashAnimation(Display3 container) {
		this.host = container;
	}

	public void setMessageId(int msg) {
		this.messageId = msg;
	}

	/**
	 * Does nothing while a timer exists or the frames are not loaded, so setRunning(true) before
	 * focus only records the flag, and setFocused starts the animation later.
	 */
	private void startAnimation() {
		if (this.timer == null && frames != null) {
			timer = new Timer();
			animTask = new TimerTask() {
				public void run() {
					// Run the frames back and forth
					if (frameIndex == frames.length - 1) {
						direction = -1;
					} else if (frameIndex == 0) {
						direction = 1;
					}
					frameIndex += direction;
					host.repaint(0, 8, 240, 240);
				}
			};
			timer.scheduleAtFixedRate(animTask, 200, 200);
			frameIndex = 0;
		}
	}

	private void stopAnimation() {
		if (animTask != null) {
			animTask.cancel();
		}
		animTask = null;
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}


	public void paint(int x, int y, int w, int h, Graphics g) {
		int oldColor = g.getColor();
		g.setColor(0x00ffffff);
		g.fillRect(x, y, w, h);
		g.setColor(oldColor);

		if (background != null) {
			int xpos = x + w / 2 - background.getWidth() / 2;
			int ypos = y + h / 2 - background.getHeight() / 2;
			g.drawImage(background, xpos, ypos, Graphics.TOP
					| Graphics.LEFT);
		}


		drawMessage(g);

		if (running && this.frameIndex != -1) {
			g.drawImage(frames[frameIndex], 120, 210, Graphics.HCENTER
					| Graphics.VCENTER);
		}
	}


	public void setFocused(boolean focused) {
		if (focused) {
			String[] frameList = UiResources.animationFrames;
			frames = new Image[frameList.length];
			for (int i = 0; i < frames.length; ++i) {
				frames[i] = ImageUtils.loadImage(frameList[i]);
			}
			background = ImageUtils.loadImage("/background.png");
			if (running) {
				startAnimation();
			}
		} else {
			// Releasing the images and resetting frameIndex means the next focus reloads every
			// frame from resources.
			stopAnimation();
			background = null;
			frames = null;
			frameIndex = -1;
		}
	}

	private void drawMessage(Graphics g) {
		if (this.messageId != -1) {
			String label = Config.getMessage(this.messageId);
			g.setFont(UiResources.messageFont);
			g.setColor(0x00cfd5e8);
			g.setClip(0, 0, 240, 240);
			g.drawString(label, 119, 19, Graphics.TOP | Graphics.HCENTER);
			g.setColor(0x009da3b6);
			g.drawString(label, 120, 20, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Sets whether this widget should render an animation. This method can be
	 * called by other components to set/reset the animation.
	 * 
	 * @param running
	 */
	public void setRunning(boolean running) {
		// The timer changes only when the state changes; stopping keeps the loaded frames, and
		// only losing focus frees them.
		if (this.running != running) {
			if (!(this.running)) {
				startAnimation();
			} else {
				stopAnimation();
			}
		}
		this.running =  running;
	}


	public int getWidth() {
		return 240;

	}

	public int getHeight() {
		return 240;
	}

	public void setOwner(Rect owner) {
		this.parentView = owner;
		
	}

}
