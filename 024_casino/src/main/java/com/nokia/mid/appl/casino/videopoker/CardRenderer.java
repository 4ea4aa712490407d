/*
 * Loads the video poker sprite sheets into a static table of up to 19 images and draws them
 * through one shared Graphics. A sheet made of equal columns is drawn one cell at a time by
 * clipping to that cell and shifting the whole sheet left. drawDigits uses this to render numbers
 * from sheet 12. The constructor must run and setGraphics must be called before any draw method.
 */
package com.nokia.mid.appl.casino.videopoker;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CardRenderer
{

    public CardRenderer()
    {
        // If any load throws, it and every later image stay null, and the size loop below skips
        // them.
        try
        {
            for(int i = 0; i < 19; i++)
                images[i] = null;

            images[0] = Image.createImage("/images/videopoker/background.png");
            images[1] = Image.createImage("/images/videopoker/yellow_lit.png");
            images[2] = Image.createImage("/images/videopoker/blackcardvalues.png");
            images[3] = Image.createImage("/images/videopoker/cards.png");
            images[4] = Image.createImage("/images/videopoker/blue_lit.png");
            images[6] = Image.createImage("/images/videopoker/holdgreen_lit.png");
            images[7] = Image.createImage("/images/videopoker/holdred_dim.png");
            images[8] = Image.createImage("/images/videopoker/holdred_lit.png");
            images[10] = Image.createImage("/images/videopoker/messagebar.png");
            images[12] = Image.createImage("/images/videopoker/numbers.png");
            images[14] = Image.createImage("/images/videopoker/redcardnumbers.png");
            images[15] = Image.createImage("/images/videopoker/suits.png");
            images[16] = Image.createImage("/images/videopoker/yellow_lit.png");
        }
        catch(Exception e) { }

        for(int i = 0; i < 19; i++)
            if(images[i] != null)
            {
                // Cell width is the sheet width divided by its column count, with 0 treated as 1.
                // A 110-pixel-wide sheet with 10 columns would give 11-pixel cells.
                cellSizes[i * 2] = images[i].getWidth() / (columnCounts[i] != 0 ? columnCounts[i] : 1);
                cellSizes[i * 2 + 1] = images[i].getHeight();
                imageSizes[i * 2] = images[i].getWidth();
                imageSizes[i * 2 + 1] = images[i].getHeight();
            }

    }

    public static void drawCellFrame(int x, int y, int imageIndex, int column, int anchor)
    {
        // Drawing cell 3 of a sheet with 11-pixel cells shifts the sheet 33 pixels left, while the
        // clip keeps only x to x + 11 visible.
        offsetX = -cellSizes[imageIndex * 2] * column;
        offsetY = 0;
        clipWidth = cellSizes[imageIndex * 2];
        clipHeight = cellSizes[imageIndex * 2 + 1];
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(images[imageIndex], x + offsetX, y + offsetY, anchor);
    }

    public static void drawCell(int x, int y, int imageIndex, int column)
    {
        offsetX = -cellSizes[imageIndex * 2] * column;
        offsetY = 0;
        clipWidth = cellSizes[imageIndex * 2];
        clipHeight = cellSizes[imageIndex * 2 + 1];
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(images[imageIndex], x + offsetX, y + offsetY, 0);
    }

    public static void drawImageAt(int x, int y, int imageIndex)
    {
        // Restores the full 240 by 320 clip, which cell draws leave narrowed, before drawing the
        // whole image.
        g.setClip(0, 0, 240, 320);
        g.drawImage(images[imageIndex], x, y, 0);
    }

    public static void resetClip()
    {
        g.setClip(0, 0, 240, 320);
    }

    public static void drawNumber(int num, int x, int y)
    {
        drawDigits((new StringBuffer()).append(num).append("").toString(), x, y);
    }

    public static void drawDigits(String digits, int x, int y)
    {
        int col = 0;
        int j = 0;
        for(int i = 0; i < digits.length(); i++)
        {
            // A character that is not a digit, such as a minus sign, matches nothing and reuses
            // the previous column, or 0 if it comes first.
            for(int k = 0; k < "0123456789".length(); k++)
                if(digits.substring(i, i + 1).compareTo("0123456789".substring(k, k + 1)) == 0)
                {
                    col = k;
                    break;
                }

            drawCellFrame(x + j, y, 12, col, 0);
            // Digits sit 11 pixels apart, running right from x.
            j += 11;
        }

    }

    public static void setGraphics(Graphics grfx)
    {
        g = grfx;
    }

    public static Graphics getGraphics()
    {
        return g;
    }

    public static void drawText(String str, int x, int y, int anchor)
    {
        // Unlike drawTextPlain, this keeps whatever clip the last draw left behind.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(str, x, y, anchor);
    }

    public static void drawTextPlain(String str, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(str, x, y, g.TOP | g.LEFT);
    }

    public static void drawShadowText(String str, int x, int y)
    {
        // Draws a black copy one pixel down and right, then white on top, and leaves the colour
        // set to white.
        g.setColor(0, 0, 0);
        drawTextPlain(str, x + 1, y + 1);
        g.setColor(255, 255, 255);
        drawTextPlain(str, x, y);
    }

    private static Image images[] = new Image[19];
    public static Graphics g;
    /**
     * Entry 2i holds the cell width of image i and entry 2i + 1 holds its height.
     */
    private static int cellSizes[] = new int[38];
    private static int imageSizes[] = new int[38];
    /**
     * Columns per sheet, indexed the same way as images.
     */
    private static int columnCounts[] = {
        1, 2, 13, 2, 1, 1, 1, 1, 1, 1, 
        1, 1, 10, 1, 13, 4, 1, 1, 1
    };
    /**
     * Scratch values shared by the cell draw methods.
     */
    private static int offsetY = 0;
    private static int offsetX = 0;
    private static int clipWidth = 0;
    private static int clipHeight = 0;

}
