/*
 * Draws a heads-up layer of three indicators over what is already on screen: a mute icon, an
 * interaction icon and a volume bar, each placed by a named rectangle registered in the
 * constructor. paint saves the caller's clip, runs the three draw steps in order and then restores
 * the clip. Each image comes from ResourceLoader, and a missing image just skips its drawing.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudOverlay extends Item2 {
    public HudOverlay(final String imgPath) {
        super(imgPath);

        areas.put("mute", new ClipRect(240, 8, 30, 30));

        areas.put("volume", new ClipRect(0, 0, 182, 8));

        areas.put("interaction", new ClipRect(240, 0, 28, 8));
    }

    public final void paint(final Graphics g, final String title, final boolean isMuted,
        final int volume, final int interaction, final int direction) {

        final int cX = g.getClipX(),
            cY = g.getClipY(),
            cW = g.getClipWidth(),
            cH = g.getClipHeight();

        drawMute(g, isMuted);
        drawInteraction(g, interaction, direction);
        drawVolume(g, volume);
        // Restoring is needed because drawVolume leaves the clip cut down to the filled part of
        // the bar, which would hide any later drawing by the caller.
        g.setClip(cX, cY, cW, cH);
    }

    private void drawMute(Graphics g, boolean isMuted) {
        if (isMuted) {
            final ClipRect pos = getArea("mute");
            final Image img = ResourceLoader.getImage("/mute.png");
            if (img != null) {
                g.drawImage(img, pos.x, pos.y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private void drawInteraction(Graphics g, int interaction, int direction) {
        final ClipRect pos = getArea("interaction");
        // Only values of 2 or more draw the icon; -1, 0 and 1 draw nothing.
        if (interaction != -1) {
            if (interaction < 2) {
                return;
            }
            final Image img = ResourceLoader.getImage("/interaction.png");
            if (img != null) {
                g.drawImage(img, pos.x, pos.y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    private void drawVolume(Graphics g, int volume) {
        final ClipRect pos = getArea("volume");
        // Fill width in pixels: 255/15 is 17 in integer math, so volume 4 gives 5 * 17 + 6 = 91.
        final int len = (volume + 1) * (255/15) + 6;
        g.setClip(pos.x, pos.y, 240, pos.height);

        final Image img = ResourceLoader.getImage("/white_tile.png"),
            img2 = ResourceLoader.getImage("/volume_off.png"),
            img3 = ResourceLoader.getImage("/volume_on.png");

        if (img != null && img2 != null && img3 != null) {
            for (int x = 0; x <= 240 - img.getWidth(); x += img.getWidth()) {
                g.drawImage(img, x, pos.y, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(img2, pos.x + (pos.width /2),
                pos.y + (pos.height /2), Graphics.HCENTER |Graphics.VCENTER);

            // The lit image is drawn over the unlit one under a clip only len pixels wide, so only
            // its left part shows and the unlit image stays visible to the right as the empty rest
            // of the bar.
            g.setClip(pos.x, pos.y, len, pos.height);

            g.drawImage(img3, pos.x + (pos.width /2),
                pos.y + (pos.height /2), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
