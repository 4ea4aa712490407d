/*
 * Loads image sheets and strips from the application JAR and draws one small cell of them at a
 * time by clipping to the cell and shifting the whole image under it. loadAll must run first;
 * until then every image field is null. drawEmoji turns a character code into a slot of
 * emojiIndex, and that entry into a cell number, which drawEmojiCell maps to a row and column of
 * the 15-pixel emoji sheet. Head and system icons come from single-row strips of 14-pixel cells,
 * either drawn in place or copied out as new images.
 */
package com.nokia.mid.appl.adreply;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class EmojiTable
{
	private int hotspots[] =
	{ 24, 47, 24, 47, 24, 59, 24, 59 };
	public static int gridSize = 32;
	private Image bottomBar = null;
	private Image[] tabIcons = new Image[4];
	private Image[][] tabImages = new Image[4][2];

	/**
	 * drawEmoji subtracts emojiBase from a code and reduces it modulo emojiModulus to pick a slot;
	 * the entry found there must be below emojiCount, or cell 0 is drawn.
	 */
	public static short emojiCount = 96;
	public static short emojiModulus = 96;
	public static short emojiBase = 65;
	/**
	 * Holds 96 entries, one for each slot 0 to 95 that emojiModulus allows; each entry is a cell
	 * number on the sheet, counted left to right and top to bottom.
	 */
	public static short[] emojiIndex =
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80, 81, 82, 83, 84, 45, 85, 44, 43,

	40, 41, 86, 42, 87, 57, 88, 52, 89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92,

	93, 75, 76, 77, 94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46,

	47, 48, 49, 60, 61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21,

	22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79 };

	/**
	 * Sheet cells are emojiSize pixels square, with emojiColumns cells in each row.
	 */
	public static int emojiSize = 15;
	public static int emojiColumns = 10;
	public static int sheetRows = 10;

	Image emojiSheet = null;

	/**
	 * The images load in this order on one call; if a resource fails to load, its field stays null
	 * and the other loads still run.
	 */
	public void loadAll()
	{
		loadSysIcon();
		loadTabs();
		loadBottomBar();
		loadEmoji();
		loadHeads();
	}

	private void loadTabs()
	{
		for (int i = 0; i < 4; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				// For example, i = 2 and j = 1 loads "/tab21.png"; j is the sel index that
				// getTabImage later reads back.
				tabImages[i][j] = loadImage("/tab" + i + "" + j + ".png");
			}
		}
		tabIcons[0] = loadImage("/tab_icon0.png");
		tabIcons[1] = loadImage("/tab_icon1.png");
	}

	private void loadBottomBar()
	{
		bottomBar = loadImage("/bottom.png");
	}

	public Image getBottomBar()
	{
		return bottomBar;
	}

	public Image getTabIcon(int id)
	{
		return tabIcons[id];
	}

	public Image getTabImage(int id, int sel)
	{
		return tabImages[id][sel];
	}

	/**
	 * Logs and returns null when the resource can't be read, so callers get a null image rather
	 * than an exception.
	 */
	public static Image loadImage(String name)
	{
		Image image = null;
		try
		{
			image = Image.createImage(name);
		}
		catch (IOException e)
		{
			StringUtil.log("load lmage error");
		}
		return image;
	}

	private void loadEmoji()
	{
		try
		{
			// Any exception is logged and leaves emojiSheet null.
			emojiSheet = Image.createImage("/emo.png");
		}
		catch (Exception e)
		{
			StringUtil.log(e);
		}
	}

	public void drawEmojiCell(Graphics g, int x, int y, int id)
	{
		// setClip replaces the clip rather than narrowing it, so the caller's clip is saved here
		// and put back after the cell is drawn.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();// keep the old one

		// For id 23, col is 3 and row is 2, so the sheet is drawn at (x - 45, y - 30) and its
		// pixels 45..59 by 30..44 fall inside the cell.
		int col = id % emojiColumns;
		int row = id / emojiColumns;

		// clip to one cell and shift the sheet so the wanted cell lies under it
		g.setClip(x, y, emojiSize, emojiSize);
		g.drawImage(emojiSheet, (x - col * emojiSize), (y - row * emojiSize), Graphics.TOP | Graphics.LEFT);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);// set the old one
	}

	public void drawEmoji(Graphics g, int x, int y, int id)
	{
		// For code 66, (66 - 65) % 96 gives slot 1 and entry 1; for code 80, slot 15 gives entry
		// 80, which is cell column 0, row 8.
		int indx = Math.abs((id - emojiBase)) % emojiModulus;
		short emoId = emojiIndex[indx];
		if (emoId < 0 || emoId >= emojiCount)
		{
			emoId = 0;
		}
		drawEmojiCell(g, x, y, emoId);
	}

	private Image onlineHead, offlineHead;

	private void loadHeads()
	{
		onlineHead = EmojiTable.loadImage("/HeadOnLine.png");
		offlineHead = EmojiTable.loadImage("/HeadOffLine.png");
	}

	public void drawHead(Graphics g, int x, int y, int id, int status)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();// keep the old one

		Image hsImg = null;
		// Three face values share one head cell: face 7 gives cell 2, and a result outside 0..99
		// falls back to cell 0.
		int hsId = id / 3;

		if (hsId < 0 || hsId > 99)
			hsId = 0;

		// Status 10 or 30 picks the online strip; 20, 40 and every other value pick the offline
		// strip.
		switch (status)
		{
			case 10:
			{
				hsImg = onlineHead;
				break;
			}
			case 30:
			{
				hsImg = onlineHead;
				break;
			}
			case 20:
			{
				hsImg = offlineHead;
				break;
			}
			case 40:
			{
				hsImg = offlineHead;
				break;
			}
			default:
				hsImg = offlineHead;
				break;
		}

		// The strip has one row of 14-pixel cells, so cell 2 shifts the strip 28 pixels to the
		// left.
		int hsCol = hsId;
		int hsRow = 0;

		g.setClip(x, y, 14, 14);
		g.drawImage(hsImg, (x - hsCol * 14), (y - hsRow * 14), Graphics.TOP | Graphics.LEFT);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);// set the old one
	}

	/**
	 * Chooses the cell and strip exactly as drawHead does, but copies that 14 by 14 region into a
	 * new image instead of drawing it.
	 */
	public Image getHeadImage(int face, int status)
	{
		Image headImg = null;
		int id = face / 3;
		if (id < 0 || id > 99)
			id = 0;
		Image img = null;
		switch (status)
		{
			case 10:
			{
				img = onlineHead;
				break;
			}
			case 30:
			{
				img = onlineHead;
				break;
			}
			case 20:
			{
				img = offlineHead;
				break;
			}
			case 40:
			{
				img = offlineHead;
				break;
			}
			default:
				img = offlineHead;
				break;
		}
		headImg = Image.createImage(img, (id * 14), 0, 14, 14, Sprite.TRANS_NONE);

		return headImg;
	}

	Image sysIcons;

	private void loadSysIcon()
	{
		sysIcons = EmojiTable.loadImage("/SysIcon.png");
	}

	public void drawSysIcon(Graphics g, int x, int y, int id)
	{
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipW = g.getClipWidth();
		int oldClipH = g.getClipHeight();// keep the old one

		// id is used as the column with no range check here, unlike getSysIcon.
		int hsCol = id;
		int hsRow = 0;

		g.setClip(x, y, 14, 14);
		g.drawImage(sysIcons, (x - hsCol * 14), (y - hsRow * 14), Graphics.TOP | Graphics.LEFT);
		g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);// set the old one
	}

	public Image getSysIcon(int id)
	{
		Image headImg = null;

		// Only ids 0 to 4 are copied; any other id returns null before createImage runs.
		if (id < 0 || id >= 5)
			return null;
		headImg = Image.createImage(sysIcons, (id * 14), 0, 14, 14, Sprite.TRANS_NONE);
		return headImg;
	}

}
