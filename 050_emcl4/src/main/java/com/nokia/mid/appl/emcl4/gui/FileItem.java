/*
 * Draws one list row: an optional icon in a 25-pixel column, a title in fonts[0] and a second line
 * in fonts[1] below it, mirrored when SettingsStore.isArabicStyle() is true. The constructor works
 * out every x position and anchor once from the minimum content width, and paint only reads them.
 * Rows built with an index other than -1 get a default command and, unless they are a ReorderItem,
 * route their commands through commandAction to the shared CommandSet.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.CommandSet;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

public class FileItem extends BaseItem implements ItemCommandListener
{
    private String[] texts;
    public String path;
    private Font[] fonts;
    private Image icon;
    protected int index;
    protected ActionController app;
    private int textX;
    private int subX;
    private int iconX;
    private int textAlign;
    private int subAlign;
    private boolean selectable;
    
    public FileItem(final String[] texts, final Font[] fonts, final Image icon, final ActionController app, final FileListForm list, final int index, final Command defaultCommand, final boolean selectable) {
        super(app.screens, list);
        this.selectable = selectable;
        this.app = app;
        this.index = index;
        this.icon = icon;
        if (this.icon != null) {
            this.getMinContentWidth();
            if (SettingsStore.isArabicStyle()) {
                this.textX = 25;
                this.subX = this.getMinContentWidth() - 2;
                // Subtraction binds tighter than the shift, so this is (25 - icon width) / 2,
                // centring the icon in the column; a 15-pixel icon gives 5.
                this.iconX = 25 - this.icon.getWidth() >> 1;
                // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the title starts at the column
                // edge and the second line ends 2 pixels from the right.
                this.textAlign = 20;
                this.subAlign = 24;
            }
            else {
                // The default layout is the mirror image: the icon column sits at the right edge,
                // the title ends where the column begins, and the second line starts 2 pixels from
                // the left.
                this.textX = this.getMinContentWidth() - 25;
                this.subX = 2;
                this.iconX = this.getMinContentWidth() - (25 - this.icon.getWidth() >> 1);
                this.textAlign = 24;
                this.subAlign = 20;
            }
        }
        else {
            if (SettingsStore.isArabicStyle()) {
                this.textX = 2;
                this.iconX = 0;
                this.subX = this.getMinContentWidth() - 2;
                this.subAlign = 24;
                this.textAlign = 20;
            }
            else {
                this.textX = this.getMinContentWidth();
                this.subX = 2;
                this.iconX = this.getMinContentWidth();
                this.textAlign = 24;
                this.subAlign = 20;
            }
            this.getMinContentWidth();
        }
        this.clickable = false;
        this.texts = texts;
        this.fonts = fonts;
        // Index -1 gives a row with no default command and no listener.
        if (index != -1) {
            this.setDefaultCommand(defaultCommand);
            // ReorderItem registers itself as listener in its own addCommands.
            if (!(this instanceof ReorderItem)) {
                this.setItemCommandListener(this);
            }
        }
    }
    
    public final String getTitle() {
        return this.texts[0];
    }
    
    public void paint(final Graphics graphics, final int width, final int height) {
        super.paint(graphics, width, height);
        if (this.icon != null) {
            // The icon is centred vertically the same way: a 40-pixel row and a 16-pixel icon put
            // it at y 12.
            graphics.drawImage(this.icon, this.iconX, this.getMinimumHeight() - this.icon.getHeight() >> 1, this.textAlign);
        }
        final String text;
        if (this.path != null) {
            text = UiFactory.shortName(this.texts[0]);
        }
        else {
            text = this.texts[0];
        }
        UiFactory.drawText(graphics, this.fonts[0], text, this.textX, 2, this.getMinimumWidth(), this.selectable, this.textAlign);
        int y = 2 + this.fonts[0].getHeight();
        ++y;
        graphics.setFont(this.fonts[1]);
        graphics.drawString(this.texts[1], this.subX, y, this.subAlign);
        // Texts from index 2 on use the font at the same index, so fonts must be at least as long
        // as texts.
        for (int i = 2; i < this.texts.length; ++i) {
            graphics.setFont(this.fonts[i]);
            graphics.drawString(this.texts[i], this.textX, y, this.textAlign);
            y += this.fonts[i].getHeight();
        }
    }
    
    /**
     * Back, unlink and enter go to the shared CommandSet with the owning form as source; return
     * stores this row's position, calls markStackBase and queues action 1543.
     */
    public void commandAction(final Command command, final Item item) {
        if (item == this) {
            final CommandSet commands = this.app.commands;
            if (command == commands.backCommand) {
                this.app.commands.commandAction(commands.backCommand, this.form);
                return;
            }
            if (command == commands.unlinkCommand) {
                this.app.commands.commandAction(commands.unlinkCommand, this.form);
                return;
            }
            if (command == commands.enterCommand) {
                this.app.commands.commandAction(commands.enterCommand, this.form);
                return;
            }
            if (command == commands.returnCommand) {
                this.app.selectedIndex = super.position;
                this.app.markStackBase();
                this.app.enqueue(1543, null);
            }
        }
    }
}
