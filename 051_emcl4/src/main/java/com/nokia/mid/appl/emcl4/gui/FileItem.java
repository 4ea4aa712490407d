package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.CommandHandler;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/**
 * Represents one row with an optional icon, a name and a second label
 * 
 */
public class FileItem extends BaseItem implements ItemCommandListener {

  /** Texts of the row: name, size and optional further lines */
  private String[] labels;

  /** Fonts of the texts */
  private Font[] fonts;

  /** Icon for files and folders */
  private Image icon;

  /** X position of the name */
  private int textX;

  /** X position of the size label */
  private int sizeX;

  /** X position of the icon */
  private int iconX;

  /** Anchor of the icon and the name */
  private int nameAnchor;

  /** Anchor of the size label */
  private int sizeAnchor;

  /** Side margin of the row */
  private int margin = 0x2;

  /** Width available to the name */
  private int nameWidth;

  /**
   * Passed on to drawTruncatedString when the name is drawn.
   */
  private boolean truncate;

  protected AppController controller;

  /** Optional file path, assigned only when used in a browse by file system context */
  public String path;

  /** Item id; -1 means the item gets no default command */
  protected int index;

  public FileItem(final String[] labels, final Font[] fonts, final Image icon,
      final AppController controller, final ItemInfo form, final int commandType,
      final Command defaultCommand, final boolean truncate) {
    super(controller.screenManager, form);
    this.truncate = truncate;
    this.controller = controller;
    // -1 means the row gets neither a default command nor this listener.
    this.index = commandType;
    this.icon = icon;

    // With an icon, a 48 px column is reserved for it, on the left in Arabic style and on the
    // right otherwise.
    if (this.icon != null) {
      getMinContentWidth();

      if (SettingsStore.isArabicStyle()) {
        textX = 48;
        sizeX = getMinContentWidth() - margin;
        nameWidth = getMinContentWidth() - 48 - margin;
        // The shift binds after the subtraction: a 32 px wide icon gives (48 - 32) >> 1 = 8,
        // centring it in the column.
        iconX = 48 - this.icon.getWidth() >> 1;
        nameAnchor = Graphics.LEFT | Graphics.TOP;
        sizeAnchor = Graphics.RIGHT | Graphics.TOP;
      } else {
        textX = getMinContentWidth() - 48;
        sizeX = margin;
        nameWidth = getMinContentWidth() - 48 - margin;
        iconX = getMinContentWidth() - (48 - this.icon.getWidth() >> 1);
        nameAnchor = Graphics.RIGHT | Graphics.TOP;
        sizeAnchor = Graphics.LEFT | Graphics.TOP;
      }
    } else {
      if (SettingsStore.isArabicStyle()) {
        textX = 0;
        iconX = 0;
        sizeX = getMinContentWidth() - margin;
        nameWidth = getMinContentWidth() - margin;
        sizeAnchor = Graphics.RIGHT | Graphics.TOP;
        nameAnchor = Graphics.LEFT | Graphics.TOP;
      } else {
        textX = getMinContentWidth();
        sizeX = margin;
        iconX = getMinContentWidth();
        nameWidth = getMinContentWidth() - margin;

        nameAnchor = Graphics.RIGHT | Graphics.TOP;
        sizeAnchor = Graphics.LEFT | Graphics.TOP;
      }

      getMinContentWidth();
    }
    super.focused = false;
    this.labels = labels;
    this.fonts = fonts;

    // Commands will only be added if an index is supplied
    if (commandType != -1) {
      setDefaultCommand(defaultCommand);
      // ReorderItem registers itself as listener in updateCommands, so it is skipped here.
      if (!(this instanceof ReorderItem)) {
        setItemCommandListener(this);
      }
    }
  }

  public final String getLabel() {
    return labels[0];
  }

  public void paint(final Graphics g, final int w, final int h) {
    super.paint(g, w, h);
    int y = 0;

    if (icon != null) {
      // Centred vertically: a 40 px row and a 32 px icon give y = 4.
      g.drawImage(icon, iconX, getMinimumHeight() - icon.getHeight() >> 1,
          nameAnchor);
    }

    // Rows with a path show the name without its extension.
    AppUtils.drawString(g, fonts[0],
        path != null ? AppUtils.removeExtension(labels[0]) : labels[0], textX, 0,
        nameWidth, truncate, nameAnchor);
    y += fonts[0].getHeight();

    g.setFont(fonts[1]);
    g.drawString(labels[1], sizeX, y, sizeAnchor);

    // Further labels start on the size label's line, drawn on the name side; fonts needs an entry
    // for every label index.
    for (int i = 2; i < labels.length; i++) {
      g.setFont(fonts[i]);
      g.drawString(labels[i], textX, y, nameAnchor);
      y += fonts[i].getHeight();
    }
  }

  /**
   * Commands from other items are ignored; open and choose commands are passed on with the owning
   * form.
   */
  public void commandAction(final Command command, final Item item) {
    if (item == this) {
      final CommandHandler commands = controller.commands;
      if (command == commands.openCommand) {
        controller.commands.commandAction(commands.openCommand, form);
      } else if (command == commands.menuCommand) {
        controller.commands.commandAction(commands.menuCommand, form);
      } else if (command == commands.applyCommand) {
        controller.commands.commandAction(commands.applyCommand, form);
      } else if (command == commands.pickCommand) {
        // The selection is stored before event 1543 is queued.
        controller.selectedIndex = super.index;
        controller.markStackBase();
        controller.enqueue(1543, null);
      }
    }
  }
}
