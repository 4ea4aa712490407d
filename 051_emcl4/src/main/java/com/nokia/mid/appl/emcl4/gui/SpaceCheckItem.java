/*
 * Row showing an optional icon, a first text line and a smaller second line, mirrored for
 * Arabic-style layout. Its single default command, labeled with message 145, compares the size of
 * document part itemIndex with the free storage. If the part is smaller, it queues event 1615 with
 * the part name; otherwise it shows a three-second alert with message 84 and refocuses this row.
 * Before either outcome it marks the controller's stack base and stores itemIndex in
 * document.unusedCount.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Displays a folder with two text lines; its command checks that the folder
 * fits into the available storage
 * 
 */
public final class SpaceCheckItem extends BaseItem implements ItemCommandListener {
  private Command actionCommand;

  private Image icon;

  private String[] texts;

  /**
   * Medium font for the first line, small font for the second.
   */
  private Font[] fonts = new Font[] {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
  };

  private int labelX = 0;

  private int valueX = 0;

  private int iconX = 0;

  private int iconAnchor = 0;

  private int valueAnchor = 0;

  /**
   * Index of the document part this row checks.
   */
  private int itemIndex;

  private AppController controller;

  public SpaceCheckItem(final String label, final AppController controller, final Image icon, final Form form, final int itemId, final String count, final String size) {
    super(label, controller.screenManager, form);
    this.controller = controller;
    texts = new String[2];
    texts[0] = count;
    texts[1] = size;
    itemIndex = itemId;
    this.icon = icon;

    // In Arabic style the icon sits in a 48-pixel column at the left and the second line is
    // right-aligned. The shift binds after the subtraction, so a 24-pixel icon gives iconX = (48 -
    // 24) >> 1 = 12.
    if (SettingsStore.isArabicStyle()) {
      if (icon != null) {
        iconX = 48 - this.icon.getWidth() >> 1;
        labelX = 50;
        valueX = getMinContentWidth() - 2;
        iconAnchor = Graphics.LEFT | Graphics.TOP;
        valueAnchor = Graphics.RIGHT | Graphics.TOP;
      } else {
        labelX = 2;
        valueX = getMinContentWidth() - 2;
        iconAnchor = Graphics.LEFT | Graphics.TOP;
        valueAnchor = Graphics.RIGHT | Graphics.TOP;
      }
    } else {
      if (icon != null) {
        // Mirror of the left layout: a 24-pixel icon is anchored 12 pixels in from the right
        // content edge.
        iconX = getMinContentWidth() - (48 - this.icon.getWidth() >> 1);
        labelX = getMinContentWidth() - 48 - 2;
      } else {
        labelX = getMinContentWidth() - 2;
      }
      valueX = 2;
      iconAnchor = Graphics.RIGHT | Graphics.TOP;
      valueAnchor = Graphics.LEFT | Graphics.TOP;
    }

    actionCommand =
        new Command(Messages.getMessage(145), Command.OK, 0);
    setDefaultCommand(actionCommand);
    setItemCommandListener(this);
  }

  public final void paint(final Graphics g, final int w, final int h) {
    super.paint(g, w, h);
    int y = 0;

    if (icon != null) {
      // Subtraction binds before the shift, so the icon is centred vertically: (content height -
      // icon height) >> 1.
      g.drawImage(icon, iconX, getMinContentHeight() - icon.getHeight() >> 1,
          iconAnchor);
    }

    if (texts != null) {
      // The first line shares the icon's anchor, so it aligns to the same side, and is truncated
      // to the minimum width.
      AppUtils.drawString(g, fonts[0], texts[0], labelX,
          0, getMinimumWidth(), true, iconAnchor);

      y += fonts[0].getHeight();
      g.setFont(fonts[1]);
      g.drawString(texts[1], valueX, y, valueAnchor);
    }
  }

  public final void commandAction(final Command command, final Item item) {
    if (item == this && command == actionCommand) {
      controller.markStackBase();
      controller.document.unusedCount = itemIndex;

      final long differential;
      // Only a part strictly smaller than the free space passes; an equal size goes to the alert.
      // For example, a part size of 2048 against 4096 available queues 1615.
      if ((differential = controller.document.getPartSize(itemIndex)) < AppUtils.getAvailableStorageSize()) {
        controller.enqueue(1615,
            new String[] {
              controller.document.getPartName(itemIndex)
            });
      } else {
        Alert alert =
            AppUtils.createTimedConfirmationAlert(Messages.getMessage(84, new String[] {
              controller.document.getPartName(itemIndex)
            }), 3000);
        controller.screenManager.enqueueAlert(alert);
        // Focus returns to this row once the alert is queued.
        controller.screenManager.showItem(this);
      }
    }
  }
}
