/*
 * Paints a one-line status strip with frequency text, a mute icon, an interaction icon and a
 * volume bar, each in a named region. The constructor chooses a mirrored layout with
 * right-anchored text when StringTable string 42 equals "N" ignoring case, and a left-to-right
 * layout otherwise. draw fills the caller's clip grey, paints each element, narrowing the clip to
 * a region where needed, and restores the caller's clip at the end.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RadioStatusBar extends RegionPainter {

    /**
     * Anchor for the frequency text, either RIGHT|TOP or LEFT|TOP, chosen together with the
     * layout.
     */
    private final int textAnchor;

    public RadioStatusBar() {
        if (StringTable.getString(42).equalsIgnoreCase("N")) {
            this.textAnchor = Graphics.RIGHT | Graphics.TOP;
            // Each Rect gives x, y, width and height; the regions table is inherited from
            // RegionPainter and read back through getRegion.
            this.regions.put("interaction", new Rect(2, 2, 7, 10));
            this.regions.put("volume", new Rect(15, 2, 30, 10));
            this.regions.put("mute", new Rect(51, 2, 11, 10));
            this.regions.put("frequency", new Rect(68, 2, 43, 10));

        } else {
            this.textAnchor = Graphics.LEFT | Graphics.TOP;
            this.regions.put("frequency", new Rect(16, 2, 46, 10));
            this.regions.put("mute", new Rect(67, 2, 11, 10));
            this.regions.put("volume", new Rect(84, 2, 30, 10));
            this.regions.put("interaction", new Rect(119, 2, 7, 10));
        }
    }

    public final void draw(Graphics g, String frequencyText, boolean muted, int volume, int interactionRole, int statusRole) {

        // A null frequency is replaced by placeholder text so drawString always gets a string.
        String frequencyString = frequencyText == null ? "Not set." : frequencyText;
        int origX = g.getClipX();
        int origY = g.getClipY();
        int origWidth = g.getClipWidth();
        int origHeight = g.getClipHeight();

        // The whole area being repainted is cleared first, not just the region rects.
        g.setColor(0x00555555);
        g.fillRect(origX, origY, origWidth, origHeight);
        drawFrequency(g, frequencyString);
        // drawFrequency leaves its region clip in place, so the clip is restored before the icons;
        // drawVolume narrows it twice, which is why it is restored again at the end.
        g.setClip(origX, origY, origWidth, origHeight);
        drawMute(g, muted);
        drawInteraction(g, interactionRole);
        drawVolume(g, volume);
        g.setClip(origX, origY, origWidth, origHeight);
    }

    /**
     * Draws nothing when the image cannot be loaded, because loadImage returns null on
     * IOException.
     */
    private void drawMute(Graphics g, boolean muted) {
        String imgname = muted
                ? "/mute_on.png"
                : "/mute_off.png";

        Rect rect = getRegion("mute");
        Image vol_img;

        if ((vol_img = ResourceLoader.loadImage(imgname)) != null) {
            g.drawImage(vol_img, rect.x, rect.y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawInteraction(Graphics g, int role) {
        Rect bounds = getRegion("interaction");

        // The icon is shown only for roles of 2 and above
        if (role != -1) {
            if (role < 2) {
                return;
            }
            Image interactionIcon;
            if ((interactionIcon = ResourceLoader.loadImage("/interaction.png")) != null) {
                g.drawImage(interactionIcon, bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawFrequency(Graphics g, String text) {
        Rect bounds = getRegion("frequency");

        g.setColor(0x00ffffff);
        g.setFont(SmallFontHolder.smallFont);
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

        // The string starts at the region's left edge, or ends at its right edge when right-anchored.
        // The region clip cuts off whatever falls outside it.
        int x = (this.textAnchor & Graphics.LEFT) != 0 ? bounds.x : bounds.x + bounds.width;
        int anchor = this.textAnchor;

        g.drawString(text, x, bounds.y, anchor);
    }

    private void drawVolume(Graphics g, int volume) {
        // Width in pixels of the lit part of the bar, 3 per step plus 3. Volume 4 gives 15 of the
        // region's 30 pixels, volume 9 fills all 30, and -1 gives 0.
        int index = (volume + 1) * 3;
        Rect bounds = getRegion("volume");
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        try {
            // The unlit image is drawn across the region, then the lit image is drawn over it
            // under a clip only index pixels wide. Both images are reloaded on every call, and a
            // load failure leaves whatever was already drawn.
            Image vol_img = Image.createImage("/volume_off.png");
            g.drawImage(vol_img, bounds.x, bounds.y + bounds.height / 2, Graphics.LEFT | Graphics.VCENTER);
            Image allBarImg = Image.createImage("/volume_on.png");
            g.setClip(bounds.x, bounds.y, index, bounds.height);
            g.drawImage(allBarImg, bounds.x, bounds.y + bounds.height / 2, Graphics.LEFT | Graphics.VCENTER);
        } catch (IOException e) {
        }
    }
}
