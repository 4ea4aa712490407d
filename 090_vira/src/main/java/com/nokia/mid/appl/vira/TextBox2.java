/*
 * A bordered, shadowed text box whose text layout and drawing are delegated to a
 * ScrollingContainer. paint draws the text first and then frames it: white top and left edges,
 * black inner and bottom-right lines, a shadow when the item is visible, and a final white inner
 * bottom-right line. setContent stores the theme, and setLabel applies it again after replacing
 * the text, so a theme set earlier survives later text changes. The shadow image loads once and is
 * shared by every instance.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBox2
  extends AbstractItem
{
  private ThemeRegistry theme = null;
  private ScrollingContainer container = null;
  private boolean selected = false;
  private String labelText = null;
  /**
   * Loaded by the first constructor and reused by every later box.
   */
  private static Image shadowImage = null;
  private boolean enabled = true;
  
  public TextBox2()
  {
    this.container = new ScrollingContainer();
    if (shadowImage == null) {
      shadowImage = ImageUtils.loadImage("/black_box.png");
    }
  }
  
  public void setVisible(boolean visible)
  {
    super.setVisible(visible);
  }
  
  public void setTextSource(TextBlock textBlock)
  {
    this.container.addItem(textBlock);
  }
  
  public void paint(int x, int y, int width, int height, Graphics graphics, Refreshable refreshable)
  {
    // Text goes first so the border and shadow are drawn over its edges.
    drawText(x, y, width, height, graphics);
    
    graphics.setColor(16777215);
    graphics.drawLine(x, y, x + width, y);
    graphics.drawLine(x, y, x, y + height);
    
    graphics.setColor(0);
    graphics.drawLine(x + 1, y + 1, x + width - 1, y + 1);
    graphics.drawLine(x + 1, y + 1, x + 1, y + height - 1);
    
    graphics.setColor(0);
    graphics.drawLine(x + width, y + height - 1, x, y + height - 1);
    graphics.drawLine(x + width - 1, y + height, x + width - 1, y);
    
    drawShadow(x, y, width, height, graphics);
    
    graphics.setColor(16777215);
    graphics.drawLine(x + width - 2, y + height - 2, x, y + height - 2);
    graphics.drawLine(x + width - 2, y + height - 2, x + width - 2, y);
  }
  
  private void drawShadow(int x, int y, int width, int height, Graphics graphics)
  {
    if (super.isVisible())
    {
      // Draws the image once per pixel of width and height with anchor 20 (TOP|LEFT), offset by
      // the image's own size. For a 10x10 image at 0,0 with width 50, the copies start at x 10 to
      // 59 along y 10.
      for (int i = 0; i < width; i++) {
        graphics.drawImage(shadowImage, x + shadowImage.getWidth() + i, y + shadowImage.getHeight(), 20);
      }
      for (int i = 0; i < height; i++) {
        graphics.drawImage(shadowImage, x + shadowImage.getWidth(), y + shadowImage.getHeight() + i, 20);
      }
    }
  }
  
  private void drawText(int x, int y, int width, int height, Graphics graphics)
  {
    // Height of the small plain system font sets the line height.
    int fontHeight = Font.getFont(0, 0, 8).getHeight();
    // Center a single line vertically when the box is too small for the padding
    if (fontHeight + 10 > height)
    {
      // For example, font height 14 in a box 20 high gives 24 > 20, so textY = y - (14 - 20) / 2 =
      // y + 3.
      int textY = y - (fontHeight - height) / 2;
      this.container.paint(x + 5, textY, width - 10, fontHeight, graphics);
    }
    else
    {
      // Otherwise the text gets 5 pixels of padding on each side, 4 at the top and 4 at the
      // bottom.
      this.container.paint(x + 5, y + 4, width - 10, height - 8, graphics);
    }
  }
  
  public void setContent(ThemeRegistry theme)
  {
    this.container.setRenderContext(theme);
    this.theme = theme;
  }
  
  public void setLabel(String text)
  {
    // Passes labelText along, so setLabelText must come first for it to apply.
    this.container.setContent(text, this.labelText);
    this.container.setRenderContext(this.theme);
  }
  
  public String getText()
  {
    String text = null;
    if (this.container != null) {
      text = this.container.getText();
    }
    return text;
  }
  
  public void ensureText()
  {
    // Sets an empty label when the container reports no text.
    if (getText() == null) {
      setLabel("");
    }
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public boolean isEnabled()
  {
    return this.enabled;
  }
  
  public boolean isSelected()
  {
    return this.selected;
  }
  
  void setSelected(boolean selected)
  {
    this.selected = selected;
  }
  
  void setLabelText(String labelText)
  {
    this.labelText = labelText;
  }
}
