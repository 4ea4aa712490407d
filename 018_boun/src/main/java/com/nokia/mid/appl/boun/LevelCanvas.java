/*
 * Keeps one level's tile map in a back buffer of 13 by 8 cells of 12 pixels, and repaints that
 * buffer as the view scrolls sideways. loadLevel reads a level resource into tileGrid and the
 * sprite arrays. drawTile paints one cell from its tile code, and drawVisible, redrawDirty and
 * scrollMap decide which cells to paint and where. The back buffer is a ring of 13 columns:
 * scrollX is the seam, map columns from mapX sit left of it and columns from windowEnd-13 sit
 * right of it, and windowEnd stays equal to mapX + scrollX/12. moveSprites marks cells with bit
 * 0x80 so redrawDirty repaints them, while a 30 ms timer calls the subclass tick on its own
 * thread.
 */
package com.nokia.mid.appl.boun;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class LevelCanvas extends Canvas
{


	/**
	 * Sets up the starting ring: scrollX at 156 puts the seam at the buffer's right end, so buffer
	 * column k holds map column k and windowEnd is 13. Images are loaded here, before any level,
	 * because loadLevel hands tileImages[12] to setTarget.
	 */
	public LevelCanvas(Display d)
	{
		super();
		display = d;
		canvasWidth= super.getWidth();
		canvasHeight= super.getHeight();
		wrapPending = true;
		scrollX = 13*12;
		loopPosA = 142;
		loopPosB = 14;
		// The back buffer holds exactly 13 by 8 cells; spriteBuffer is the one-cell scratch image
		// used by tile code 10.
		backBuffer = Image.createImage(13*12, 8*12);
		spriteBuffer = Image.createImage(12, 12);
		spriteGraphics = spriteBuffer.getGraphics();
		loadImages();
		loading = false;
		mapX = 0;
		mapY = 0;
		lastDrawX = -1;
		windowEnd = mapX+13;
		windowTop = mapY;
		tileGrid = null;
		queuedImages = new Vector(); 
		queuedX =  new Vector();
		queuedY =  new Vector();



	}

	/**
	 * Reads level n from /levels/J2MElvl.NNN with n zero-padded to three digits, e.g. 7 gives 007
	 * and 42 gives 042; for n of 100 or more the suffix stays empty. The title strings use the
	 * levelNumber field, not n, so that field must be set first. Layout: eight header bytes with
	 * the start cell at the fourth and fifth and the map size at the seventh and eighth, then the
	 * tile bytes row by row, then a sprite count and eight bytes per sprite.
	 */
	public void loadLevel(int n)
	{
		DataInputStream is = null; 
		String fname = "";
		loading = false;

		String[] l = new String[1];
		l[0] = new Integer(levelNumber).toString();
		levelTitle = Localizer.getFormattedString(14, l);
		levelCounter = Localizer.getFormattedString(15, l);
		l[0] = null;
		try
		{
			if (n<10)
			{
				fname = "00" + n;
			}
			else if (n<100)
			{
				fname = "0" + n;
			}

			InputStream rs = getClass().getResourceAsStream("/levels/J2MElvl." + fname);

			is = new DataInputStream(rs);
			headerA = is.read();
			headerB = is.read();
			headerC  = is.read();
			startX = is.read();
			startY  = is.read();
			// The target's top-left cell is the start cell, and its source is the 24x48 frame
			// built in loadImages.
			setTarget(startX, startY, startX + 1, startY + 2, tileImages[12]);
			headerD  = is.read();
			mapCols = is.read();
			mapRows = is.read();
			// Each byte becomes a short of 0..255, or -1 if the stream ends early; drawTile reads
			// bits 0x40 and 0x80 of these values as flags.
			tileGrid = new short[mapRows][mapCols];
			for (int y = 0; y < mapRows; y++)
			{
				for (int x = 0; x < mapCols; x++)
				{
					tileGrid[y][x] = (short) is.read();
				}
			}

			spriteCount = is.read();
			// With zero sprites readSprites is skipped, and every loop over the sprite arrays runs
			// spriteCount times, so those loops do nothing.
			if (spriteCount!=0)
			{
				readSprites(is);
			}


			is.close();
		}
		catch (IOException e)
		{
			// Errors are only logged; fields read before the failure keep their new values.
			System.out.println("Error trying to read file: " + e);
		}
	}

	/**
	 * Returns a new image the size of inImage with one fixed transform: 0 mirrors left-right, 1
	 * flips top-bottom (mirror plus 180 degrees), 2 and 4 both turn 180 degrees, 3 turns 270 and 5
	 * turns 90, and any other value copies unchanged. Each call allocates, so drawTile cases that
	 * use it allocate once per cell painted.
	 */
	public static Image rotateTile(Image inImage, int angle)
	{

		Image outImage = Image.createImage(inImage.getWidth(),inImage.getHeight());

		Graphics g = outImage.getGraphics();
		g = outImage.getGraphics();
		switch (angle)
		{
			case 0:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_MIRROR,
			0, 0,
			0);
			break;
			case 1:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_MIRROR_ROT180,
			0, 0,
			0);
			break;
			case 2:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_ROT180,
			0, 0,
			0);
			break;
			case 3:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_ROT270,
			0, 0,
			0);
			break;
			case 4:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_ROT180,
			0, 0,
			0);
			break;

			case 5:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_ROT90,
			0, 0,
			0);
			break;

			default:
			g.drawRegion(inImage, 0, 0, inImage.getWidth(),inImage.getHeight(),
			Sprite.TRANS_NONE,
			0, 0,
			0);
			;
		}
		return outImage;
	}

	/**
	 * Reads eight bytes per sprite: region start column and row, region end column and row
	 * (exclusive, as spriteAt treats them), x and y step, and pixel x and y inside the region.
	 * spriteImages and spriteGraphicsArr are only allocated here, not filled.
	 */
	public void readSprites(DataInputStream is)
	throws IOException
	{

		int x,y;
		spriteStart = new short[spriteCount][2];
		spriteEnd= new short[spriteCount][2];
		spriteSpeed = new short[spriteCount][2];
		spritePos = new short[spriteCount][2];
		spriteImages = new Image[spriteCount];
		spriteGraphicsArr = new Graphics[spriteCount];
		for (int i=0; i<spriteCount; i++)
		{
			spriteStart[i][0]= (short) is.read();
			spriteStart[i][1]= (short) is.read();
			spriteEnd[i][0]= (short) is.read();
			spriteEnd[i][1]= (short) is.read();
			spriteSpeed[i][0]= (short) is.read();
			spriteSpeed[i][1]= (short) is.read();
			x =  is.read();
			y =  is.read();
			spritePos[i][0]= (short) x;
			spritePos[i][1]= (short) y;


		}

		// All sprites share one 24x24 image built from tile 46 in four quadrants: as loaded at
		// top-left, mirrored at top-right, turned 180 at bottom-right and flipped top-bottom at
		// bottom-left.
		spriteImage = Image.createImage(24,24);
		Graphics g  = spriteImage.getGraphics();

		g.drawImage(tileImages[46], 0,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(tileImages[46], 0), 12,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(tileImages[46], 4), 12,12,Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(tileImages[46], 1), 0,12,Graphics.TOP|Graphics.LEFT);
		g = null;

	}

	/**
	 * Drops the per-level arrays and the grid, then asks for garbage collection. spriteCount keeps
	 * its value, so loadLevel must run again before moveSprites or any drawing.
	 */
	public void releaseLevel()
	{

		for (int i=0; i<spriteCount; i++)
		{
			spriteImages[i] = null;
			spriteGraphicsArr[i] = null;
		}

		spriteImages = null;
		spriteGraphicsArr = null;
		tileGrid = null;
		Runtime.getRuntime().gc();



	}

	/**
	 * Advances each sprite by its step, clamps it inside its region and reverses a step component
	 * when it touches either edge. It then sets redraw bit 0x80 on every cell that the old or new
	 * 24-pixel footprint covers, so redrawDirty repaints both places.
	 */
	public void moveSprites()
	{
		int x,y,maxx,maxy;
		int ox,oy;
		int startX,endX,startY,endY;

		for (int i=0; i<spriteCount; i++)
		{
			ox = spriteStart[i][0];
			oy= spriteStart[i][1];
			x = spritePos[i][0];
			y = spritePos[i][1];
			spritePos[i][0] += spriteSpeed[i][0];
			// Region size minus the sprite's two cells, in pixels: region columns 5 to 10 give
			// (10-5-2)*12 = 36, so x runs 0..36 and the sprite's right edge stops at pixel 60, the
			// region's edge.
			maxx = (spriteEnd[i][0]-ox - 2)*12;
			maxy = (spriteEnd[i][1]-oy - 2)*12;
			if (spritePos[i][0]<0)
			{
				spritePos[i][0]=0;
			}
			else if (spritePos[i][0]>maxx)
			{
				spritePos[i][0]=(short)maxx;
			}

			// Reverses whenever the position sits on a bound, including after clamping: x 30 with
			// step 8 gives 38, which is clamped to 36, and the step becomes -8.
			if ((spritePos[i][0]==0)||(spritePos[i][0]==maxx))
			{
				spriteSpeed[i][0]= (short)(-spriteSpeed[i][0]);
			}
			spritePos[i][1] += spriteSpeed[i][1];
			if (spritePos[i][1]<0)
			{
				spritePos[i][1]=0;
			}
			else if (spritePos[i][1]>maxy)
			{
				spritePos[i][1]=(short)maxy;
			}

			if ((spritePos[i][1]==0)||(spritePos[i][1]==maxy))
			{
				spriteSpeed[i][1]*=-1;
			}
			// Union of the old and new positions, sorted below so that start is the smaller value.
			startX = spritePos[i][0];
			startY = spritePos[i][1];
			endX = x;
			endY = y;

			if (endX<startX)
			{
				x=startX;
				startX=endX;
				endX=x;
			}
			if (endY<startY)
			{
				y=startY;
				startY=endY;
				endY=y;
			}
			// Converts the union to cells relative to the region: old x 30 and new x 36 span
			// pixels 30..59, giving cells 2 up to but not including 5.
			endX = endX+24-1;
			endY = endY+24-1;
			startX = startX/12;
			startY = startY/12;
			endX = endX/12+1;
			endY = endY/12+1;

			// Despite the names, py walks columns and px walks rows; adding the region start turns
			// them into absolute tileGrid indexes.
			for (int py=startX; py<endX; py++)
			{
				for (int px=startY; px<endY; px++)
				{
					tileGrid[oy+px][ox+py] |= (short) 0x80;
				}
			}
		}

	}


	/**
	 * Returns the first sprite whose region contains the cell, with start inclusive and end
	 * exclusive, or -1; where regions overlap, the lower index wins.
	 */
	public int spriteAt(int ox, int oy)
	{
		for (int i=0; i<spriteCount; i++)
		{
			if ((spriteStart[i][0]<=ox)&&
				(spriteEnd[i][0]>ox)&&
				(spriteStart[i][1]<=oy)&&
				(spriteEnd[i][1]>oy))
			{
				return i;
			}
		}
		return -1;
	}



	
	/**
	 * Paints map cell (col,row) into the back buffer at pixel (x,y) from the cell's tile code. Bit
	 * 0x40 is stripped from the local code and selects the dark fill colour, and for codes 3 to 6
	 * and 30 to 33 also the dark image. Codes with no case, such as 11, 12 or anything above 54,
	 * leave the cell's old pixels as they are.
	 */
	public void drawTile(int col, int row, int x, int y)
	{
		if (backGraphics==null)
		{
			backGraphics = backBuffer.getGraphics();
		}



		// bit 0x80 marks a tile for redraw, bit 0x40 selects the reversed colour
		if ((tileGrid[row][col] & (short) 0x80)!=0)
		{
			// Clearing the bit before reading the code lets a dirty cell reach its case; a value
			// with 0x80 set would match none.
			tileGrid[row][col] &= (short) 0xff7f;

		}
		int tile = tileGrid[row][col];
		boolean odd = ((tile) & 0x40) != 0;

	
		if (odd)
		{
			tile &= 0xFFBF;
		}
		
		
		// Set before the switch because every fillRect below uses it, including the backgrounds in
		// codes 13 to 28, 34 to 37 and 39 to 46.
		backGraphics.setColor(odd ? 0x1060B0 : 0xB0E0F0);
		switch (tile)

		{
			case 0 :
			//Clear tile
			backGraphics.fillRect(x,y,12,12);
			break;
			case 1 :
			backGraphics.drawImage(tileImages[0],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 2 :
			backGraphics.drawImage(tileImages[1],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 3 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[6],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[2],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 4 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[9],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[5],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 5 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[7],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[3],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 6 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[8],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[4],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 7 :
			backGraphics.drawImage(tileImages[10],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 8 :
			backGraphics.drawImage(tileImages[11],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 9 :
			//Target draw area
			{
				// Draws the whole 24x24 target with its top-left at the origin cell's pixel
				// position, found by backing off this cell's offset: col originX+1 draws it at
				// x-12. lastDrawX becomes the last pixel column of the target's first cell column.
				int xofs=(col-originX)*12;
				int yofs=(row-originY)*12;
			
				backGraphics.drawImage(targetImage,x-xofs,y-yofs,Graphics.TOP|Graphics.LEFT);
				lastDrawX = x-xofs + 12- 1;
				break;
			}

			case 10: // sprite
			// A cell outside every sprite region draws nothing. xofs and yofs are the sprite's
			// pixel offset from this cell's corner: region start column 5, sprite x 30 and cell
			// column 7 give 30 - 24 = 6.
			int i = spriteAt(col,row);
			if (i!=-1)
			{

				int xofs=(col-this.spriteStart[i][0])*12;
				int yofs=(row-this.spriteStart[i][1])*12;
				xofs=this.spritePos[i][0]-xofs;
				yofs=this.spritePos[i][1]-yofs;
				// When either offset lies strictly between -36 and 12, the sprite is drawn through
				// the 12x12 scratch image, which clips it to this cell over the light colour;
				// otherwise the cell is cleared to that colour.
				if  (((xofs>-24-12)&&(xofs<12)) ||
					((yofs>-24-12) && (yofs<12)))
				{
					spriteGraphics.setColor(0xB0E0F0);
					spriteGraphics.fillRect(0,0,12,12);
					spriteGraphics.drawImage(spriteImage, xofs, yofs ,Graphics.TOP|Graphics.LEFT);
					backGraphics.drawImage(spriteBuffer, x, y,Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					backGraphics.setColor(0xB0E0F0);
					backGraphics.fillRect(x,y,12,12);
				}
			}
			break;

			// Codes 13 to 28 fill the background, draw one image and queue a second image for the
			// same spot through addImageEntry instead of drawing it here.
			case 13 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[35],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[33], x, y );
			break;
			case 14 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[36],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[34], x, y );
			break;
			case 15 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[17],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[18], x, y );
			break;
			case 16 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[19],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[20], x, y );
			break;
			case 17 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[43],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[41], x, y );
			break;
			case 18 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[44],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[42], x, y );
			break;
			case 19 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[25],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[26], x, y );
			break;
			case 20 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[27],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[28], x, y );
			break;
			case 21 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[31],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[29], x, y );
			break;
			case 22 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[32],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[30], x, y );
			break;
			case 23 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[13],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[14], x, y );
			break;
			case 24 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[15],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[16], x, y );
			break;
			case 25 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[39],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[37], x, y );
			break;
			case 26 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[40],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[38], x, y );
			break;
			case 27 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[21],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[22], x, y );
			break;
			case 28 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[23],x,y,Graphics.TOP|Graphics.LEFT);
			addImageEntry(tileImages[24], x, y );
			break;

			case 29:
			backGraphics.drawImage(tileImages[45], x, y, Graphics.TOP|Graphics.LEFT);
			break;

			case 30:
			if (odd)
			{
				backGraphics.drawImage(tileImages[61],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[57],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 31 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[60],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[56],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 32 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[59],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[55],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 33 :
			if (odd)
			{
				backGraphics.drawImage(tileImages[62],x,y,Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				backGraphics.drawImage(tileImages[58],x,y,Graphics.TOP|Graphics.LEFT);
			}
			break;
			case 34 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[65],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 35 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[64],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 36 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[63],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 37 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[66],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 38 :
			backGraphics.drawImage(tileImages[53],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			// Codes 39 to 54 come in groups of four over images 50, 51, 52 and 54: the plain
			// image, then turns of 90, 180 and 270 degrees built by rotateTile. Only codes 39 to
			// 46 fill the background first.
			case 39:
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[50],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 40 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[50], 5),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 41 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[50], 4),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 42 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[50], 3),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 43:
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(tileImages[51],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 44 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[51], 5),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 45 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[51], 4),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 46 :
			backGraphics.fillRect(x,y,12,12);
			backGraphics.drawImage(rotateTile(tileImages[51], 3),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 47 :
			backGraphics.drawImage(tileImages[52],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 48 :
			backGraphics.drawImage(rotateTile(tileImages[52],5),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 49:
			backGraphics.drawImage(rotateTile(tileImages[52],4),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 50 :
			backGraphics.drawImage(rotateTile(tileImages[52],3),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 51:
			backGraphics.drawImage(tileImages[54],x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 52:
			backGraphics.drawImage(rotateTile(tileImages[54],5),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 53:
			backGraphics.drawImage(rotateTile(tileImages[54],4),x,y,Graphics.TOP|Graphics.LEFT);
			break;
			case 54:
			backGraphics.drawImage(rotateTile(tileImages[54],3),x,y,Graphics.TOP|Graphics.LEFT);
			break;
		}

	}

	/**
	 * Appends to three parallel vectors, so index i in queuedImages, queuedX and queuedY describes
	 * one pending draw; nothing is painted here.
	 */
	public void addImageEntry(Image img, int x, int y )
	{
		queuedImages.addElement(img);
		queuedX.addElement(new Integer(x));
		queuedY.addElement(new Integer(y));

	}

	/**
	 * Paints the 13x8 window starting at (mapX, mapY) column by column from buffer pixel (0,0),
	 * ignoring the seam. That layout matches the ring only while scrollX is 156, as it is after
	 * construction. Needs mapX+13 <= mapCols and mapY+8 <= mapRows.
	 */
	public  void drawVisible()
	{
		int x,y;
		int startCol, endCol, startRow, endRow;
		startCol = mapX;
		endCol = mapX+13;
		startRow = mapY;
		endRow = mapY+8;
		x=0;
		y=0;
		for (int i=startCol; i<endCol; i++)
		{
			for (int j=startRow; j<endRow; j++)
			{

				drawTile(i,j,x,y);
				y=y+12;
			}
			y=0;
			x= x+12;
		}

	}

	/**
	 * Walks the 13 buffer columns and repaints each cell whose bit 0x80 is set; with drawsprites
	 * false the bits are still cleared but nothing is painted. Buffer x below scrollX shows map
	 * columns from mapX onward, and from scrollX on it shows columns from windowEnd-13 onward.
	 */
	public void redrawDirty(boolean drawsprites)
	{
		int x,y,row,col;
		col = mapX;
		row = mapY;
		y=0;
		x=0;
		for (int i=0; i<13; i++)
		{
			// Jumps once to the window's left column at the seam; the col>=mapX test blocks a
			// second jump. For example, with mapX 13, scrollX 12 and windowEnd 14, buffer column 0
			// shows map column 13 and buffer columns 1 to 12 show map columns 1 to 12.
			if ((x>=scrollX)&&(col>=mapX))
			{
				col = windowEnd-13;
			}
			y=0;
			for (int j=0; j<8; j++)
			{
				if ((tileGrid[row][col] & (short) 0x80)!=0)
				{
					tileGrid[row][col] &= (short) 0xff7f;
					if (drawsprites)
					{
						drawTile(col,row,x,y);
					}
				}
				y+=12;
				row++;
			}
			row=mapY;
			x+=12;
			col++;
		}
	}

	/**
	 * Moves the seam by at most one column each way per call. loopPosA and loopPosB are pixel
	 * positions in the 156-pixel ring. When loopPosA falls in the 12 pixels right of the seam, a
	 * new column is drawn there and the seam moves right; when loopPosB falls in the 12 pixels
	 * left of it, the seam moves left.
	 */
	public void scrollMap(int direction, int speed, int sub)
	{


		// Right
		if (loopPosA<0)
		{
			loopPosA = 13*12+loopPosA;
		}
		if ((loopPosA>scrollX)&&(loopPosA <= scrollX+12))
		{
			// mapX + scrollX/12 equals windowEnd, so this holds once the window's right edge
			// reaches the map's last column. Instead of loading a column, both positions shift
			// back by speed. On the first such call wrapPending is cleared and wrapTarget is set
			// 64 pixels left of loopPosA, with 156 added when that is below sub.
			if (mapX+scrollX/12>=mapCols)
			{
				loopPosB = loopPosB - speed;
				loopPosA = loopPosA - speed;
				if (loopPosA<0)
				{
					loopPosA = 13*12+loopPosA;
				}
				if (wrapPending)
				{
					wrapPending= false;
					wrapTarget = loopPosA-64;
					if (wrapTarget<sub)
					{
						wrapTarget=13*12+wrapTarget;
					}
				}
			}
			else
			{
				// When the seam is at the buffer's right end it wraps to 0 and the block base
				// advances 13, keeping windowEnd = mapX + scrollX/12: mapX 0 with scrollX 156
				// becomes mapX 13 with scrollX 0, then 12 after the step below.
				if (scrollX>=13*12)
				{
					scrollX = 0;
					mapX = mapX + 13;
				}
				if (loopPosA >= 13*12)
				{
					loopPosA = loopPosA-13*12;
				}
				// offset is the buffer column just right of the old seam; it receives map column
				// mapX + offset/12, which is the old windowEnd.
				int offset = scrollX;
				scrollX = scrollX+12;
				windowEnd++;
				for (int i=0; i<8; i++)
				{
					drawTile(mapX +offset/12, mapY+i,offset, i*12);
				}
			}
		}
		else if (loopPosA>13*12)
		{
			loopPosA= loopPosA- 13*12;
		}

		if (loopPosB>=13*12)
		{
			loopPosB = loopPosB - 13*12;
		}
		if (loopPosB<0)
		{
			loopPosB = 13*12+loopPosB;
		}


		if ((loopPosB<scrollX)&&(loopPosB >= scrollX-12))
		{
			// windowEnd-13 is the leftmost visible map column; at 0 or below, the left edge is
			// held the same way, with wrapTarget 64 pixels right of loopPosB modulo 156.
			if (mapX-(13-scrollX/12)<=0)
			{
				loopPosB = loopPosB - speed;
				loopPosA = loopPosA - speed;
				if (loopPosB>=13*12)
				{
					loopPosB = loopPosB-13*12;
				}
				if (wrapPending)
				{

					wrapPending = false;
					wrapTarget = (loopPosB+64)%(13*12);
					if (wrapTarget<sub)
					{
						wrapTarget=13*12+wrapTarget;
					}
				}

			}
			else
			{
				// The seam moves left first, and the uncovered column gets map column windowEnd-13
				// after the decrement. Example: mapX 13, scrollX 12 and windowEnd 14 become
				// scrollX 0 and windowEnd 13; the wrap then sets scrollX 156 and mapX 0, and map
				// column 0 is drawn at buffer column 0. This branch takes its rows from windowTop,
				// while the rightward branch uses mapY.
				scrollX = scrollX - 12;
				int offset = scrollX;
				windowEnd--;
				if (scrollX<=0)
				{
					scrollX = 13*12;
					mapX = mapX - 13;
				}
				for (int i=0; i<8; i++)
				{
					drawTile(windowEnd-13, windowTop+i, offset, i*12);
				}
			}

		}


	}

	/**
	 * While wrapPending is true, shifts both trigger positions by speed. While it is false during
	 * an edge hold, it stays false until headOfs comes within 10 pixels of wrapTarget: at or above
	 * it at the left edge, at or below it at the right edge. Then the step becomes their
	 * difference: wrapTarget 100 and headOfs 104 at the left edge shift both positions by 4.
	 */
	void adjustScroll(int headOfs, int speed)
	{
		if (!wrapPending)
		{
			if (mapX-(13-scrollX/12)<=0)
			{
				if ((headOfs>=wrapTarget)&&(headOfs<wrapTarget+10))
				{
					wrapPending = true;
					speed =   headOfs- wrapTarget;
				}
			}
			if (mapX+scrollX/12>=mapCols)
			{
				if ((headOfs<=wrapTarget)&&(headOfs>wrapTarget-10))
				{
					wrapPending = true;
					speed =   headOfs- wrapTarget;
				}
			}
		}
		if (wrapPending)
		{
			loopPosB = loopPosB + speed;
			loopPosA = loopPosA + speed;
		}
	}

	/**
	 * Builds a 24x48 image: three vertical bands around x 12 run the full height over the light
	 * background, and the top 24x24 holds src in four quadrants (as is, mirrored, flipped
	 * top-bottom, turned 180). slideTarget scrolls this image upward inside the target, so at the
	 * end only the bands show.
	 */
	public Image buildFrameImage(Image src)
	{

		Image back = Image.createImage(24,48);
		Graphics g = back.getGraphics();
		g.setColor(0xB0E0F0);
		g.fillRect(0,0,12*2,12*4);
		g.setColor(0x00FC9D9E);
		g.fillRect(4,0,12*1+4,12*4);
		g.setColor(0x00E33A3F);
		g.fillRect(6,0,12*1-2,12*4);
		g.setColor(0x00C2848E);
		g.fillRect(10,0,4,12*4);
		g.drawImage(src, 0,0, Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(src, 0), 12,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(src, 1), 0,12,Graphics.TOP|Graphics.LEFT);
		g.drawImage(rotateTile(src, 2), 12,12,Graphics.TOP|Graphics.LEFT);
		
		return back;
	}

	/**
	 * Fills all 67 slots that drawTile, readSprites and applyIcons index. Slots 2 to 9 and 55 and
	 * 59 are icons on an opaque light or dark background, so bit 0x40 can choose between them.
	 * Slots 56 to 58, 60 to 62 and 64 to 66 are turns of 270, 180 and 90 degrees of slots 55, 59
	 * and 63. Also replaces the static fillerImage on every construction.
	 */
	public void loadImages()
	{
		tileImages = new Image[64+3];
		tileImages[0] = loadIcon(1,0);
		tileImages[1] = loadIcon(1,2);
		tileImages[2] = loadIconTinted(0,3, 0xFFB0E0F0);
		tileImages[3] = loadIconTinted(0,31, 0xFFB0E0F0);
		tileImages[4] = loadIconTinted(0,33, 0xFFB0E0F0);
		tileImages[5] = loadIconTinted(0,35, 0xFFB0E0F0);
		tileImages[6] = loadIconTinted(0,3, 0xFF1060B0);
		tileImages[7] = loadIconTinted(0,31, 0xFF1060B0);
		tileImages[8] = loadIconTinted(0,33, 0xFF1060B0);
		tileImages[9] = loadIconTinted(0,35, 0xFF1060B0);
		tileImages[10] = loadIcon(0,4);
		tileImages[11] = loadIcon(3,4);
		tileImages[12] = buildFrameImage(loadIcon(2,3));
		tileImages[14] = loadIcon(0,5);
		tileImages[13] = loadIcon(0,53);
		tileImages[15] = loadIcon(0,51);
		tileImages[16] = loadIcon(0,52);
		tileImages[18] = loadIcon(1,5);
		tileImages[17] = loadIcon(1,53);
		tileImages[19] = loadIcon(1,51);
		tileImages[20] = loadIcon(1,52);
		tileImages[22] = loadIcon(2,5);
		tileImages[21] = loadIcon(2,51);
		tileImages[23] = loadIcon(2,52);
		tileImages[24] = loadIcon(2,53);
		tileImages[26] = loadIcon(3,5);
		tileImages[25] = loadIcon(3,51);
		tileImages[27] = loadIcon(3,52);
		tileImages[28] = loadIcon(3,53);
		tileImages[29] = loadIcon(0,54);
		tileImages[30] = loadIcon(0,56);
		tileImages[31] = loadIcon(0,55);
		tileImages[32] = loadIcon(0,57);
		tileImages[33] = loadIcon(1,54);
		tileImages[34] = loadIcon(1,56);
		tileImages[35] = loadIcon(1,55);
		tileImages[36] = loadIcon(1,57);
		tileImages[37] = loadIcon(2,54);
		tileImages[38] = loadIcon(2,56);
		tileImages[39] = loadIcon(2,55);
		tileImages[40] = loadIcon(2,57);
		tileImages[41] = loadIcon(3,54);
		tileImages[42] = loadIcon(3,56);
		tileImages[43] = loadIcon(3,55);
		tileImages[44] = loadIcon(3,57);
		tileImages[45] = loadIcon(3,3);
		tileImages[46] = loadIcon(1,3);
		tileImages[47] = loadIcon(2,0);
		tileImages[48] = loadIcon(0,1);
		tileImages[49] = loadImage("/icons/30.png");
		tileImages[50] = loadIcon(3,1);
		tileImages[51] = loadIcon(2,4);
		tileImages[52] = loadIcon(3,2);
		tileImages[53] = loadIcon(1,1);
		tileImages[54] = loadIcon(2,2);
		tileImages[55] = loadIconTinted(0,0, 0xFFB0E0F0);
		tileImages[56] = rotateTile(tileImages[55],3);
		tileImages[57] = rotateTile(tileImages[55],4);
		tileImages[58] = rotateTile(tileImages[55],5);
		tileImages[59] = loadIconTinted(0,0, 0xFF1060B0);
		tileImages[60] = rotateTile(tileImages[59],3);
		tileImages[61] = rotateTile(tileImages[59],4);
		tileImages[62] = rotateTile(tileImages[59],5);
		tileImages[63] = loadIcon(0,2);
		tileImages[64] = rotateTile(tileImages[63],3);
		tileImages[65] = rotateTile(tileImages[63],4);
		tileImages[66] = rotateTile(tileImages[63],5);
		bonusImage = loadIcon(2,1);
		iconImage = loadIcon(1,4);
		fillerImage = loadIcon(6,6);
	}

	/**
	 * Hands slots 47, 48 and 49 to the given game canvas; the constructor has already filled them.
	 */
	public void   applyIcons(GameCanvas game)
	{
		game.icon20Image = tileImages[47];
		game.icon01Image = tileImages[48];
		game.icon30Image = tileImages[49];
	}


	/**
	 * Loads /icons/<row><col>.png with no background fill; the digits are joined without a
	 * separator, so (1,0) gives 10.png.
	 */
	public static Image loadIcon(int row, int col)
	{
		return loadIconTinted(row, col, 0x00000016);
	}

	/**
	 * Any color other than the no-fill value that loadIcon passes gives a new image: the icon's
	 * top-left 12x12 drawn over that colour. setColor ignores the top byte, so the 0xFF in the
	 * callers' colours has no effect. On any exception, for example when loading failed and img is
	 * null, it logs and returns img as loaded, which may be null.
	 */
	public static Image loadIconTinted(int row, int col, int color)
	{

		Image img = null;
		img=loadImage("/icons/"+row+""+col+".png");
		try
		{
			if (color!=0x00000016)
			{
				Image retImg = Image.createImage(img.getWidth(), img.getHeight());
				Graphics g=retImg.getGraphics();
				g.setClip(0,0,12,12);
				g.setColor(color);
				g.fillRect(0,0,12,12);
				g.drawRegion(img,0,0,12,12,Sprite.TRANS_NONE,
				0, 0,
				0);
				return retImg;
			}
		}
		catch (Exception e)
		{
			System.out.println("img"+row+""+col);
		}
		return img;
	}

	/**
	 * Returns null instead of throwing when the resource cannot be read.
	 */
	public static Image loadImage(java.lang.String fileName)
	{
		Image img=null;

		try
		{

			img = Image.createImage(fileName);
		}
		catch (IOException ex)
		{
			System.out.println("error load "+fileName);
		}

		return (img);
	}
	/**
	 * Returns slot nr for indexes below 67 and null for 67 and above.
	 */
	public Image getIcon(int nr)
	{
		if (nr<64+3)
		{
			return tileImages[nr];
		}
		return null;
	}

	/**
	 * Places the 24x24 target with its top-left cell at (ox, oy); xsize and ysize are only stored.
	 * Resets the slide to 0, so the target shows the top half of src, and clears animDone.
	 */
	public void setTarget(int ox, int oy, int xsize, int ysize, Image src)
	{
		originX=ox;
		originY=oy;
		targetX=xsize;
		targetY=ysize;
		targetSource = src;
		targetImage = Image.createImage(24,24);
		slideOffset = 0;
		drawTarget();
		animDone = false;
	}

	/**
	 * Draws src into the target shifted up by slideOffset, so target row 0 shows src row
	 * slideOffset; the target is not cleared first.
	 */
	public void drawTarget()
	{
		targetImage.getGraphics().drawImage(targetSource, 0,-slideOffset, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Each call moves the view 4 pixels down src; after a fresh setTarget the sixth call reaches
	 * 24, stops there and sets animDone, and later calls keep redrawing at 24.
	 */
	public void slideTarget()
	{
		slideOffset+=4;
		if (slideOffset>=24)
		{
			slideOffset=24;
			animDone = true;
		}
		drawTarget();
	}

	/**
	 * Bounds are inclusive, so touching edges count as overlap: (0,0)-(10,10) and (10,5)-(20,15)
	 * overlap because 10 > 10 is false.
	 */
	public static boolean rectsOverlap(int x1a, int y1a, int x2a, int y2a,
		int x1b, int y1b, int x2b, int y2b)
	{
		if ((x1a>x2b) ||(y1a>y2b)||(x1b>x2a)||(y1b>y2a))
		{
			return false;
		}
		return true;
	}

	public abstract void tick();

	
	/**
	 * Returns early if a ticker is running, so repeated calls never start a second timer;
	 * synchronized together with stopTimer so the two cannot interleave.
	 */
	public synchronized void startTimer()
	{
		if (timer!=null)
		{
			return;
		}
		timer = new CanvasTicker(this,this);
	}

	/**
	 * Cancels the ticker and forgets it, so a later startTimer builds a new task; a cancelled
	 * TimerTask cannot be scheduled again.
	 */
	public synchronized void stopTimer()
	{
		if (timer == null)
		{
			return;
		}
		timer.cancelTimer();
		timer = null;
	}

	/**
	 * Runs on the ticker's Timer thread rather than the UI thread, so tick shares this object's
	 * state across threads.
	 */
	protected void onTick()
	{

		tick();

	}


	// Timer task that calls onTick() every 30 ms
	protected static class CanvasTicker extends TimerTask
	{

		LevelCanvas	canvas;
		Timer timer;
		private final LevelCanvas owner;

		/**
		 * The schedule is fixed-delay on one Timer thread, so a slow tick delays the next one
		 * instead of overlapping it.
		 */
		public void run()
		{
			canvas.onTick();
		}

		/**
		 * Stops both this task and its Timer thread; the null check makes a second call do
		 * nothing.
		 */
		void cancelTimer()
		{
			if (timer==null)
			{
				return;
			}

			cancel();
			timer.cancel();
			timer=null;
		}

		/**
		 * Scheduling here starts ticking with no initial delay as soon as startTimer creates the
		 * ticker.
		 */
		public CanvasTicker(LevelCanvas	o , LevelCanvas canv)
		{
			this.owner=o;
			this.canvas=canv;
			timer = new Timer();
			timer.schedule(this,0L, 30L);
		}
	}


	/** Canvas tick timer */
	private CanvasTicker timer = null;

	/** Application Display */
	protected Display	display;

	protected int canvasWidth=0;
	protected int canvasHeight=0;


	public Graphics backGraphics = null;
	//Internal back buffer
	protected Image backBuffer;

	//Tile coordinates of the map
	public int mapX;
	public int mapY;
	/**
	 * One past the rightmost visible map column; the constructor and scrollMap keep it equal to
	 * mapX + scrollX/12.
	 */
	public int windowEnd;
	public int windowTop;
	//Scrolling offset in pixels
	public int scrollX;

	/**
	 * Pixel positions in the 156-pixel ring that scrollMap compares with scrollX: loopPosA
	 * triggers a column on the right, loopPosB one on the left.
	 */
	public int loopPosA;
	public int loopPosB;
	/**
	 * True in normal scrolling; false while scrollMap holds at a map edge, until adjustScroll
	 * finds headOfs near wrapTarget.
	 */
	public boolean wrapPending;
	public int wrapTarget;
	/**
	 * Set by tile code 9 to the last pixel column of the target's first cell column; -1 until
	 * then.
	 */
	public int lastDrawX;

	private Image tileImages[];
	private Image spriteBuffer;
	

	private Graphics spriteGraphics;

	/**
	 * A blank 8x5 image at class load, replaced in loadImages by loadIcon(6,6).
	 */
	public static Image fillerImage = Image.createImage(8,5);

	

	/**
	 * Filled together by addImageEntry; the same index in all three vectors is one image and its
	 * pixel position.
	 */
	Vector queuedImages;
	Vector queuedX;
	Vector queuedY;
	public int levelNumber;
	public String levelTitle;
	public String levelCounter;
	public boolean loading;

	public int headerA, headerB, headerC, startX, startY;
	/**
	 * Indexed [row][col]; the low six bits are the tile code, 0x40 selects the dark variant and
	 * 0x80 marks the cell for redraw.
	 */
	public short tileGrid[][];
	public int mapCols, mapRows,headerD;
	public int spriteCount;
	/**
	 * For sprite i, index 0 is column or x and index 1 is row or y: region start and exclusive end
	 * in cells, then step and position in pixels from the region's corner.
	 */
	public short spriteStart[][];
	public short spriteEnd[][];
	public short spriteSpeed[][];
	public short spritePos[][];
	public Image spriteImages[];
	public Graphics spriteGraphicsArr[];
	public Image spriteImage;
	public Image bonusImage;
	public Image iconImage;
	public int originX;

	public int originY;
	public int targetX ;
	public int targetY ;
	public Image targetSource;

	public Image targetImage;
	/**
	 * Pixels scrolled into targetSource, from 0 to 24 in steps of 4.
	 */
	public int slideOffset;

	public boolean animDone;
}
