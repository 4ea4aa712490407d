/*
 * Draws and handles one focusable form row with an icon column and two text lines, chosen by a
 * mode from 1 to 4 fixed at construction. The constructor picks the text, the default command and
 * the column positions, mirrored by DisplayConfig.isLeftAligned(); paint reuses those positions
 * with an image looked up per mode. User input reaches the ClientController two ways: the default
 * command through commandAction, and, in modes 3 and 4 only, the left and right keys through
 * traverse.
 */
package com.nokia.mid.appl.emcl4.gui;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.ClientController;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.Strings;
import com.nokia.mid.appl.emcl4.data.DisplayConfig;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class ActionItem
  extends LayoutItem
  implements ItemCommandListener
{
  private String[] lines;
  /**
   * Index 0 is the font of the first line and index 1 that of the second, smaller line; paint
   * relies on this order.
   */
  private Font[] fonts = { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
  private Command actionCommand;
  private int mode;
  private int imageAnchor;
  private int valueAnchor;
  private int labelX;
  private int valueX;
  private int imageX;
  private ClientController handler;

  public ActionItem(ClientController controller, Navigator navigator, Form form, int mode, int value)
  {
    super(navigator, form);
    this.mode = mode;
    this.handler = controller;
    // Image column is 25 pixels wide on the leading side; text is aligned next to it
    if (DisplayConfig.isLeftAligned())
    {
      // Left-aligned: the label starts 2 pixels past the 25-pixel image column, and the value is
      // right-anchored 2 pixels in from the right edge; anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
      this.labelX = 27;
      this.valueX = getMinContentWidth() - 2;
      this.imageAnchor = 20;
      this.valueAnchor = 24;
    }
    else
    {
      // Mirrored: the label's right edge sits 27 pixels in from the right edge, and the value is
      // left-anchored 2 pixels from the left edge.
      this.labelX = (getMinContentWidth() - 25 - 2);
      this.valueX = 2;
      this.imageAnchor = 24;
      this.valueAnchor = 20;
    }
    // Modes 1 and 2 format the value into the second line, while modes 3 and 4 leave it empty;
    // command type 4 is Command.OK.
    switch (this.mode)
    {
    case 1:
      this.lines = new String[] { Strings.get(101), Strings.get(96, new String[] { String.valueOf(value) }) };
      this.actionCommand = new Command(Strings.get(140), 4, 0);
      break;
    case 2:
      this.lines = new String[] { Strings.get(95), Strings.get(96, new String[] { String.valueOf(value) }) };
      this.actionCommand = new Command(Strings.get(139), 4, 0);
      break;
    case 3:
      this.lines = new String[] { Strings.get(101), "" };
      this.actionCommand = new Command(Strings.get(140), 4, 0);
      break;
    case 4:
      this.lines = new String[] { Strings.get(95), "" };
      this.actionCommand = new Command(Strings.get(139), 4, 0);
    }
    // As the default command, actionCommand fires on the select key and arrives at this item's own
    // commandAction.
    setDefaultCommand(this.actionCommand);
    setItemCommandListener(this);
  }

  protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect)
  {
    // Horizontal keys trigger the item's actions directly, mirrored with the layout
    if ((focused) && ((this.mode == 4) || (this.mode == 3)))
    {
      // Direction 2 is Canvas.LEFT and 5 is Canvas.RIGHT; returning true consumes the key, so
      // focus stays on this item.
      if (dir == 2)
      {
        if (DisplayConfig.isLeftAligned())
          this.handler.dispatch(21, null);
        else
          this.handler.dispatch(20, null);
        return true;
      }
      if (dir == 5)
      {
        if (DisplayConfig.isLeftAligned())
          this.handler.dispatch(20, null);
        else
          this.handler.dispatch(21, null);
        return true;
      }
    }
    return super.traverse(dir, viewportWidth, viewportHeight, visRect);
  }

  public final void paint(Graphics graphics, int width, int height)
  {
    super.paint(graphics, width, height);
    Image image = null;
    int imageId;
    switch (this.mode)
    {
    case 1:
      imageId = 20;
      image = Alerts.getImage(imageId);
      break;
    case 2:
      imageId = 19;
      image = Alerts.getImage(imageId);
      break;
    case 3:
      if (DisplayConfig.isLeftAligned())
      {
        imageId = 31;
        image = Alerts.getImage(imageId);
      }
      else
      {
        imageId = 30;
        image = Alerts.getImage(imageId);
      }
      break;
    case 4:
      if (DisplayConfig.isLeftAligned())
      {
        imageId = 30;
        image = Alerts.getImage(imageId);
      }
      else
      {
        imageId = 31;
        image = Alerts.getImage(imageId);
      }
    }
    if (image != null)
    {
      if (DisplayConfig.isLeftAligned())
        this.imageX = (25 - image.getWidth() >> 1);
      else
        this.imageX = (getMinContentWidth() - (25 - image.getWidth() >> 1));
      // Centers the image vertically: with a minimum height of 40 and an image 16 high, y = (40 -
      // 16) >> 1 = 12.
      graphics.drawImage(image, this.imageX, getMinimumHeight() - image.getHeight() >> 1, this.imageAnchor);
    }
    // For a mode outside 1 to 4, lines stays null, so no text is drawn.
    if (this.lines != null)
    {
      graphics.setFont(this.fonts[0]);
      graphics.drawString(this.lines[0], this.labelX, 0, this.imageAnchor);
      // The second line starts just below the first line, at the first font's height.
      int lineY = this.fonts[0].getHeight();
      graphics.setFont(this.fonts[1]);
      graphics.drawString(this.lines[1], this.valueX, lineY, this.valueAnchor);
      for (int i = 2; i < this.lines.length; i++)
      {
        graphics.setFont(this.fonts[i]);
        graphics.drawString(this.lines[i], this.labelX, lineY, this.imageAnchor);
        lineY += this.fonts[i].getHeight();
      }
    }
  }

  public final void commandAction(Command command, Item item)
  {
    // Ignores any other command or item that shares this listener.
    if ((item != this) || (command != this.actionCommand))
      return;
    // In modes 3 and 4 this sends the same codes that the horizontal keys send in traverse.
    if (this.mode == 2)
      this.handler.dispatch(6, null);
    else if (this.mode == 1)
      this.handler.dispatch(7, null);
    else if (this.mode == 4)
      this.handler.dispatch(20, null);
    else if (this.mode == 3)
      this.handler.dispatch(21, null);
  }
}
