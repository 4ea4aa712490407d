/*
 * Shows the title logo on its own thread, started by initCanvas, for about three seconds or until
 * a key arrives. Images load lazily, and imagesReady gates every draw; hideNotify clears the flag,
 * so the next showNotify or loop pass loads them again. When the loop ends, a key with bit 0x200
 * set calls midlet.quit, and otherwise keys are cleared and the images released.
 */
package com.nokia.mid.appl.rally3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleScreen extends RallyCanvas2 implements Runnable
{

	private Thread animThread;
	private Image logo;
	private Image logoUp;
	private Image logoText;
	private int logoX;
	private int logoY;
	private boolean imagesReady;

	protected final void hideNotify()
	{
		imagesReady = false;
	}

	protected final void showNotify()
	{
		setFullScreenMode(true);
		getGraphics();
		if(!imagesReady)
			loadImages();
		else
			paintLogo();
	}

	public TitleScreen(TheMidlet thememlet)
	{
		super(thememlet);
		logo = null;
		logoUp = null;
		logoText = null;
		imagesReady = false;
		getGraphics();
	}

	final void initCanvas()
	{
		// The null check stops repeat calls from starting a second thread.
		if(animThread == null)
		{
			super.initCanvas();
			display.setCurrent(this);
			animThread = new Thread(this);
			animThread.start();
		}
	}

	private void paintLogo()
	{
		if(true == imagesReady)
		{
			Graphics g = getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.drawImage(logo, logoX, logoY, 0);
			g.drawImage(logoUp, logoX, logoY, 0);
			// The text is centred across the screen, and vertically within logoUp's height
			// starting at logoY.
			g.drawImage(logoText, (width - logoText.getWidth()) / 2, logoY + (logoUp.getHeight() - logoText.getHeight()) / 2, 0);
			flushGraphics();
		}
	}

	private void loadImages()
	{
		try
		{
			logo = loadImage("/title/title.png");
			logoUp = loadImage("/title/title_up.png");
			loadImage("/title/title_down.png");
			logoText = loadImage("/title/title_text.png");
			// Centres the logo: a 240-wide screen and a 200-wide logo give logoX 20.
			logoX = (width - logo.getWidth()) / 2;
			logoY = (height - logo.getHeight()) / 2;
			imagesReady = true;
		}
		catch(Exception ex)
		{
			// Leaves drawing off; run retries the load on every 50 ms pass.
			imagesReady = false;
		}
		paintLogo();
	}

	public final void run()
	{
		int i = 0;
		loadImages();
		long endTime = System.currentTimeMillis() + 3000L;
		while(System.currentTimeMillis() < endTime)
		{
			if(!imagesReady)
				loadImages();
			repaint();
			sleep(50);
			if((i = takeNewKeys()) != 0)
				break;
		}

		midlet.running = false;
		if(0 != (i & 0x200))
		{
			midlet.quit();
		} else
		{
			clearKeys();
			imagesReady = false;
			logo = null;
			logoUp = null;
			logoText = null;
		}
	}
}
