package com.nokia.mid.appl.intro.font;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Class that draws any string in the small system font, in white, surrounded
 * by a 1-px black outline. Both a regular and a bold style are available.
 */
public class OutlineFont {
  private Font[] fonts;

  public OutlineFont() {
    fonts = new Font[2];
    fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  }

  /**
   * style indexes fonts: 0 is plain, 1 is bold. The eight black copies, offset by one pixel, form
   * the outline. The white copy is drawn last so it covers their centre.
   */
  public void drawOutlined(String text, int style, int x, int y, Graphics g, int anchor) {
    // Draw the black outline around the text position
    g.setColor(0, 0, 0);
    g.setFont(fonts[style]);
    g.drawString(text, x - 1, y - 1, anchor);
    g.drawString(text, x,     y - 1, anchor);
    g.drawString(text, x + 1, y - 1, anchor);

    g.drawString(text, x - 1, y,     anchor);
    g.drawString(text, x + 1, y,     anchor);

    g.drawString(text, x - 1, y + 1, anchor);
    g.drawString(text, x,     y + 1, anchor);
    g.drawString(text, x + 1, y + 1, anchor);

    // Draw the white text on top
    g.setColor(255, 255, 255);
    g.setFont(fonts[style]);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Height of the plain (0) or bold (1) small font.
   */
  public int getHeight(int fontType) {
    return fonts[fontType].getHeight();
  }

}
