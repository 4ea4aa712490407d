/*
 * Draws one selectable row of a custom menu form for a MenuItem model, and also serves that model
 * through ItemDataSource. The constructor takes an icon either from the shared
 * SensorScreens.images table (model.index > -1) or by loading a scaled image named by the group
 * and item text, then layoutContent derives text and icon positions. For items with options,
 * setFonts must run before paint, since it sizes the row and paint indexes the fonts array.
 * Traversal callbacks keep the model's FLAG_CURRENT and the MenuForm's selected index in step, and
 * paint reads the model's flags to choose highlight, lock image and indicator icons.
 * SensorSettings.bluetoothEnabled selects a left-anchored layout when true and a right-anchored,
 * mirrored one when false.
 */
package com.nokia.mid.appl.sensor.customui;

import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.util.SensorUtils;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// REPRESENTS ONE CUSTOM ITEM ON A CUSTOM SCREEN
public final class ListCustomItem extends CustomItem implements ItemDataSource {
    // CONSTRUCT
    public ListCustomItem (MenuItem item) {
        this (item, null, null);
    }
    public ListCustomItem (MenuItem item, String itemGroup, MenuForm menuForm) {
        // The CustomItem label stays empty; all text is drawn by paint instead.
        super(""); // pass label up to superclass
        model = item;
        title = itemGroup;
        peer = menuForm;
        contentWidth = SensorSettings.screenWidth;
        // styleFlags packs two 16-bit image sizes that loadImage unpacks; without a form both
        // halves come from packSize(0, 0).
        styleFlags = (peer != null)? peer.getFlags(): SensorUtils.packSize(0, 0);
        // Items with a table index reuse a preloaded image; others load one by name, and that
        // branch reads peer.multiSelect, so it needs a non-null menuForm.
        if (model.index > -1) {
            icon = SensorScreens.images[model.index];
            layoutContent(-1);
        } else {
            String itemText = model.getText();
            // The group title is prefixed to the item text to form the image name, and multiSelect
            // decides whether the loaded image gets rotated.
            loadImage((title != null)? title + itemText: itemText,
                            peer.multiSelect);
        }
        // One anchor serves every drawImage and drawString in paint, so all x positions are
        // measured from the left edge when bluetoothEnabled and from the right edge otherwise.
        anchor = SensorSettings.bluetoothEnabled? 
                    (Graphics.TOP | Graphics.LEFT):
                                (Graphics.TOP | Graphics.RIGHT);
    }
    public MenuItem model;
    private Font [] fonts;
    private Image icon; private MenuForm peer;
    /**
     * Position of this item in its MenuForm, handed to setSelectedIndex on traversal; it is set by
     * the owner, not here.
     */
    public int itemIndex;
    private int iconX, iconY, textY, textWidth, anchor,
                styleFlags, contentHeight, contentWidth;
    public String title;
    private static int leftIconX, leftSecondX, leftThirdX, 
                        rightIconX, rightSecondX, extraIconX, bottomY, topY, bottomIconY
                  ;
    static {
        // Indicator positions are computed once at class load from SensorScreens.images, so that
        // table must be filled before this class is first used; in right-anchored mode they step
        // leftwards from the screen width, e.g. screen 176 and images[22] 12 wide give leftSecondX
        // 164.
        if (SensorSettings.bluetoothEnabled) {
            leftIconX = 0;
            topY = 0;
            leftSecondX = leftIconX + SensorScreens.images [
                            20].getWidth();
            leftThirdX = leftSecondX + SensorScreens.images [
                             22].getWidth();
            rightSecondX = 0;
            bottomY = topY + SensorScreens.images [
                            20].getHeight();
            bottomIconY = bottomY;
            rightIconX = SensorScreens.images [23].getWidth();
            extraIconX = SensorSettings.screenWidth - SensorScreens.images [19].getWidth();
        } else {
            leftIconX = SensorSettings.screenWidth;
            topY = 0;
            leftSecondX = leftIconX - SensorScreens.images [
                               22].getWidth();
            leftThirdX = leftSecondX - SensorScreens.images [21].getWidth();
            rightSecondX = SensorSettings.screenWidth - SensorScreens.images [23].getWidth();
            bottomY = topY + SensorScreens.images [
                              20].getHeight();
            bottomIconY = bottomY;
            rightIconX = rightSecondX - SensorScreens.images [
                              24].getWidth();
            extraIconX = SensorScreens.images [19].getWidth();
        }
    }
    // Packs the contents/metrics of the custom item
    public final void layoutContent (int imageWidth) {
        // A locked item is measured and drawn with the lock image (images[16]) in place of its own
        // icon.
        Image finalIcon = hasFlag(MenuItem.FLAG_LOCKED)? SensorScreens.images[16]: icon;
        // A negative width means use the icon's own width (0 without an icon); a given width is
        // capped at the content width.
        imageWidth = (imageWidth < 0)? ((finalIcon != null)? finalIcon.getWidth(): 0): 
            (imageWidth > getMinContentWidth())? getMinContentWidth(): imageWidth;
        if (finalIcon != null) {
            // Example: content width 176, image width 32 and padding 4 give textWidth 140; the
            // text x (iconX) is then 36 left-anchored or 140 right-anchored.
            textWidth = getMinContentWidth() - imageWidth - ItemListCanvas.padding;
            iconX = SensorSettings.bluetoothEnabled? getMinContentWidth() - textWidth: textWidth;
            // textY, used as the icon's y in paint, centres the icon in getMinimumHeight(); that
            // height may still be small before setFonts, which recomputes it.
            textY = (getMinimumHeight() >> 1) - (finalIcon.getHeight() >> 1);
        } else {
            textWidth = getMinContentWidth();
            iconX = 0;
        }
        // When the slot is wider than the icon, iconY (the icon's x in paint) centres it in the
        // slot: slot 40 and icon 24 give 8, mirrored to 168 on a 176-wide right-anchored row;
        // otherwise the icon sits at the anchored edge.
        if (finalIcon != null && imageWidth > finalIcon.getWidth()) {
            iconY = (imageWidth >> 1) - (finalIcon.getWidth() >> 1);
            if (SensorSettings.bluetoothEnabled) return;
            iconY = getMinContentWidth() - iconY;
        } else {
            iconY = SensorSettings.bluetoothEnabled? 
                0: getMinContentWidth();
        }
    }
    // INFRASTRUCTURE
    public final void loadImage (String name, boolean ruin) {
        // The high 16 bits of styleFlags become the first size argument and the low 16 bits the
        // second, e.g. 0x00300020 gives 48 and 32.
        icon = SensorUtils.loadScaledImage(name, (styleFlags & 0xffff0000) >> 16,
                                                styleFlags & 0x0000ffff);
        // Rotation reads all ARGB pixels and rebuilds the image with width and height swapped,
        // keeping alpha.
        if (ruin) {
            int height = icon.getHeight();
            int [] pixels = new int [icon.getWidth() * height];
            icon.getRGB(pixels, 0, icon.getWidth(), 0, 0,
                        icon.getWidth(), height);
            icon = Image.createRGBImage(
                        SensorUtils.rotateImagePixels(pixels,
                        icon.getWidth(), height),
                        height, icon.getWidth(), true);
        }
        // The high half of styleFlags becomes the slot width for layoutContent.
        layoutContent((styleFlags & 0xffff0000) >> 16);
    }
    public final Vector getItems () {
        return model.options;
    }
    public final int getSubtype () {
        return model.type;
    }
    public final String [] getOptions () {
        return model.getOptions();
    }
    public final String getText () {
        return model.getText();
    }
    public final void setFonts (Font[] fonts1) {
        fonts = fonts1;
        for (int index = 0; index < fonts.length; index++) {
            // Each font adds one line height plus offsetY, e.g. fonts 14 and 16 high with offsetY
            // 2 give 34; the sum is added to any earlier contentHeight.
            contentHeight += fonts[index].getHeight() +
                            SensorSettings.offsetY;
        }
        // A taller icon sets the row height instead.
        if (icon != null && icon.getHeight() > contentHeight)
            contentHeight = icon.getHeight();
        Image finalIcon = hasFlag(MenuItem.FLAG_LOCKED)? SensorScreens.images[16]: icon;
        // Recomputed here because the minimum height changes once contentHeight is known.
        if (finalIcon != null)
            textY = (getMinimumHeight() >> 1) - (finalIcon.getHeight() >> 1);
    }
    // NATIVE CUSTOMITEM INTERFACE
    protected final int getMinContentWidth () {
        return contentWidth;
    }
    protected final int getMinContentHeight () {
        return contentHeight;
    }
    protected final int getPrefContentWidth (int width) {
        return contentWidth;
    }
    protected final int getPrefContentHeight (int height) {
        return contentHeight;
    }
    /**
     * The first traversal into the item sets FLAG_CURRENT and returns true to keep focus here; a
     * further traversal finds the flag set and returns false, so the form can move on.
     */
    protected final boolean traverse (int dir, int vW, int vH, int[] visRect) {
        peer.setSelectedIndex(itemIndex);
        if (!hasFlag(MenuItem.FLAG_CURRENT)) {
            setFlag(true, MenuItem.FLAG_CURRENT);
            return true;
        }
        return false;
    }
    protected final void traverseOut () {
        peer.setSelectedIndex(itemIndex);
        // Clearing FLAG_CURRENT removes the highlight and lets the next traverse take focus again.
        setFlag(false, MenuItem.FLAG_CURRENT);
    }
    public final void paint (Graphics g, int w, int h) {
        int ty = 0;
        // The current item gets a highlight: a filled rectangle in the colour from
        // SensorSettings.charWidth under J2ME, otherwise background image 28.
        if (hasFlag(MenuItem.FLAG_CURRENT)) {
            if (SensorSettings.isJ2me) {
                g.setColor(SensorSettings.charWidth);
                g.fillRect(0, 0, getMinContentWidth(), getMinContentHeight());
            } else
                g.drawImage(SensorScreens.images[28], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // override icon image with 'Lock'-Image
        if (hasFlag(MenuItem.FLAG_LOCKED))
            g.drawImage(SensorScreens.images[16], iconY, textY, anchor);
        else if (icon != null)
            g.drawImage(icon, iconY, textY, anchor);
        // The checked mark is only drawn for expanded items.
        if (hasFlag(MenuItem.FLAG_EXPANDED)) {
            g.drawImage(SensorScreens.images[20],
                    leftIconX, topY, anchor);
            if (hasFlag(MenuItem.FLAG_CHECKED)) {
                g.drawImage(SensorScreens.images[22],
                            leftSecondX, topY, anchor);
            }
        }
        if (hasFlag(MenuItem.FLAG_NOTE)) {
            g.drawImage(SensorScreens.images[24],
                        rightIconX, bottomIconY, anchor);
        }
        if (hasFlag(MenuItem.FLAG_HIDDEN)) {
            g.drawImage(SensorScreens.images[21],
                        leftThirdX, topY, anchor);
        }
        if (hasFlag(MenuItem.FLAG_PINNED)) {
            g.drawImage(SensorScreens.images[23],
                        rightSecondX, bottomY, anchor);
        }
        // Text colour depends on whether the item is current.
        g.setColor(hasFlag(MenuItem.FLAG_CURRENT)? SensorSettings.lineSpacing: SensorSettings.largeGap);
        // Option lines take priority over model.text; one line is drawn per font while options
        // remain, so at most fonts.length lines appear.
        if (model.options != null) {
            int limit = fonts.length;
            int mySize = model.options.size();
            String s = null;
            for (int currFont = 0; currFont < limit; currFont++) {
                if (mySize > currFont) {
                    g.setFont(fonts[currFont]);
                    s = (String) model.options.elementAt(currFont);
                    // The third line is passed through reformatDate before fitting.
                    if (currFont == 2) {
                        s = SensorUtils.reformatDate(s, 0);
                    }
                    // A non-negative count cuts the string to that many characters and wraps the
                    // cut text with message 248; -1 leaves it whole.
                    int len = SensorUtils.getFittingCharCount(s, textWidth, fonts[currFont]);
                    if (len > -1) {
                        s = Messages.format(248,
                                new String[] {s.substring(0, len)});
                    }
                    g.drawString(s, iconX, ty, anchor);
                    // Each line moves down by its font height plus offsetY, the same step setFonts
                    // used to size the row.
                    ty += fonts[currFont].getHeight() + SensorSettings.offsetY;
                }
            }
        } else if (model.text != null) {
            g.drawString(model.text, iconX, 0, anchor);
        }
        if (hasFlag(MenuItem.FLAG_MARKED)) {
            g.drawImage(SensorScreens.images[19],
                        extraIconX, 0, anchor);
        }
    }
    // EXTENDED INTERFACE
    public final void setPeer (MenuForm peer1) {
        peer = peer1;
    }
    public final MenuItem getModel () {
        return model;
    }
    public final boolean hasFlag (int flag) {
        // Flags live on the MenuItem model, so any other holder of the same model sees the
        // changes.
        return model.hasFlag(flag);
    }
    private void setFlag (boolean value, int flag) {
        model.setFlag(value, flag);
    }
    public final void refreshIcon () {
        // Only table-backed items are refreshed; loaded images and the layout stay as they are.
        if (model.index > -1) {
            icon = SensorScreens.images[model.index];
        }
    }
    /**
     * Builds the four-entry options vector that paint expects: entries are drawn in order with
     * fonts by position, and the third goes through reformatDate.
     */
    public static Vector buildItems (String arg1, String arg2, String arg3, 
                                                    String arg4) {
        Vector items = new Vector(4);
        items.addElement(arg1);
        items.addElement(arg2);
        items.addElement(arg3);
        items.addElement(arg4);
        return items;
    }
}
