/*
 * Draws one row of a file or folder list: a name in fonts[0], a second line such as a size in
 * fonts[1], any further texts below, and an optional icon in a 25-pixel column. The constructor
 * works out the x positions and anchors once, mirroring the layout when
 * MailSettings.isArabicStyle() is set. paint relies on BaseItem.paint having already filled the
 * focus background and set the colour. When index2 is not -1 the row gets a default command;
 * commandAction then passes start, upload and move to the dispatcher's own commandAction and
 * handles download itself.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.Alerts;
import com.nokia.mid.appl.emcl4.CommandDispatcher;
import com.nokia.mid.appl.emcl4.CommandDispatcher2;
import com.nokia.mid.appl.emcl4.data.MailSettings;

public class FileItem extends BaseItem implements ItemCommandListener {
    /**
     * Set by FileBrowser after construction, to a full root path or a bare entry name; when it is
     * non-null, paint formats the first text as a file name.
     */
    public String path;
    /**
     * -1 means no default command and no listener; CommandFileItem compares this value with the
     * folder order.
     */
    protected int index2;
    protected CommandDispatcher context2;
    /**
     * Passed to Alerts.drawText together with the first line.
     */
    private boolean highlighted;
    private Image icon;
    private String[] texts;
    private Font[] fonts;
    private int textX;
    private int subtextX;
    private int iconX;
    private int textAnchor;
    private int subtextAnchor;

    public FileItem(String[] texts, Font[] fonts, Image icon, CommandDispatcher context, ItemForm form, int index, Command defaultCommand, boolean highlighted) {
        super(context.display, form);
        this.highlighted = highlighted;
        this.context2 = context;
        this.index2 = index;
        this.icon = icon;
        if (this.icon != null) {
        	int xOffset;
            // The icon is centred in a 25-pixel column beside the text
            if (MailSettings.isArabicStyle()) {
                // Arabic layout puts the icon column on the left, starts the name after it and
                // right-aligns the second line at the far edge.
                textX = 25;
                subtextX = getMinContentWidth() - 2;
                // Shift binds more loosely than minus, so this is (25 - width) / 2: a 16-pixel
                // icon gets an offset of 4, which centres it in the column.
                xOffset = 25 - this.icon.getWidth() >> 1;
                iconX = xOffset;
                textAnchor = Graphics.LEFT | Graphics.TOP;
                subtextAnchor = Graphics.RIGHT | Graphics.TOP;
            } else {
                // The other layout right-aligns the name just left of the icon column and
                // left-aligns the second line at x = 2.
                textX = getMinContentWidth() - 25;
                subtextX = 2;
                xOffset = 25 - this.icon.getWidth() >> 1;
                // The icon is drawn with textAnchor, which is RIGHT here, so its right edge sits
                // xOffset pixels inside the row's right edge.
                iconX = getMinContentWidth() - xOffset;
                textAnchor = Graphics.RIGHT | Graphics.TOP;
                subtextAnchor = Graphics.LEFT | Graphics.TOP;
            }
        } else {
            if (MailSettings.isArabicStyle()) {
                textX = 2;
                iconX = 0;
                subtextX = getMinContentWidth() - 2;
                subtextAnchor = Graphics.RIGHT | Graphics.TOP;
                textAnchor = Graphics.LEFT | Graphics.TOP;
            } else {
                // Without an icon, the name is right-aligned at the full width.
                textX = getMinContentWidth();
                subtextX = 2;
                iconX = getMinContentWidth();
                subtextAnchor = Graphics.LEFT | Graphics.TOP;
                textAnchor = Graphics.RIGHT | Graphics.TOP;
            }
        }
        super.focused = false;
        this.texts = texts;
        this.fonts = fonts;
        // Rows built with index -1 stay passive; CommandFileItem registers its own listener once
        // its commands are added.
        if (index2 != -1) {
            setDefaultCommand(defaultCommand);
            if (!(this instanceof CommandFileItem)) {
                setItemCommandListener(this);
            }
        }
    }

    public final String getName() {
        return texts[0];
    }

    public void paint(Graphics graphics, int width, int height) {
        super.paint(graphics, width, height);
        if (icon != null) {
            // Centred vertically at (minimum height - icon height) >> 1, so a 16-pixel icon in a
            // 28-pixel row starts at y = 6.
            graphics.drawImage(icon, iconX, getMinimumHeight() - icon.getHeight() >> 1, textAnchor);
        }
        int top = 2;
        if (path != null) {
            Alerts.drawText(graphics, fonts[0], Alerts.formatFileName(texts[0]), textX, top, getMinimumWidth(), highlighted, textAnchor);
        } else {
            Alerts.drawText(graphics, fonts[0], texts[0], textX, top, getMinimumWidth(), highlighted, textAnchor);
        }

        // The second line starts one pixel below the height of the first line's font.
        top = top + fonts[0].getHeight();
        top++;
        graphics.setFont(fonts[1]);
        graphics.drawString(texts[1], subtextX, top, subtextAnchor);

        // Every text after the second needs a font at the same index in fonts, and each one moves
        // y down by its font's height.
        for (int i = 2; i < texts.length; i++) {
            graphics.setFont(fonts[i]);
            graphics.drawString(texts[i], textX, top, textAnchor);
            top += fonts[i].getHeight();
        }
    }

    public void commandAction(Command command, Item item) {
        CommandDispatcher2 commands;
        if (item == this) {
            commands = context2.commands;
            if (command == commands.cmdStart) {
                context2.commands.commandAction(commands.cmdStart, super.form);
            } else if (command == commands.cmdUpload) {
                context2.commands.commandAction(commands.cmdUpload, super.form);
            } else if (command == commands.cmdMove) {
                context2.commands.commandAction(commands.cmdMove, super.form);
            } else if (command == commands.cmdDownload) {
                // Download is handled here: the row's BaseItem index is stored in the dispatcher's
                // locale field before markStateDepth runs and event 1543 is queued.
                context2.locale = super.index;
                context2.markStateDepth();
                context2.enqueue(1543, null);
            }
        }
    }
}
