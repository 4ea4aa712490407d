/*
 * Draws a help page as a full-screen background image, optional overlay images, a block of white
 * text lines near the bottom and an optional pointer sprite, in that order, so each layer covers
 * the earlier ones. The constructors chain down to the array form, which splits the string
 * resource into lines once. The pointer form then adds the sprite and its position.
 */
package com.nokia.mid.appl.intro.topic;

import com.nokia.mid.appl.intro.BaseScreen;
import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class TopicPage extends BaseScreen {

    private static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    private final String imagePath;
    private final String[] overlayImagePaths;
    private final String[] textLines;
    private Sprite pointer = null;
    private int pointerX;
    private int pointerY;
    private TopicOverlay overlay;

    public TopicPage(String imagePath, int textResource) {
        // The cast picks the String[] constructor; a bare null would be ambiguous with the
        // single-path one.
        this(imagePath, (String[]) null, textResource);
    }

    public TopicPage(String imagePath, String overlayImagePath, int textResource) {
        this(imagePath, new String[] { overlayImagePath }, textResource);
    }

    public TopicPage(String imagePath, String[] overlayImagePaths, int textResource) {
        this.imagePath = imagePath;
        this.overlayImagePaths = overlayImagePaths;
        // -1 means no text: textLines stays null and paint skips the text block.
        if (textResource != -1) {
            textLines = ResourceUtils.splitLines(Strings.getString(textResource));
        } else {
            textLines = null;
        }
    }

    public TopicPage(String imagePath, int textResource, Sprite pointer, int pointerX, int pointerY) {
        this(imagePath, textResource);
        this.pointer = pointer;
        this.pointerX = pointerX;
        this.pointerY = pointerY;
    }

    public void update() {

    }

    public void paint(Graphics g) {

        if (imagePath != null) {
            // Images are requested through ResourceUtils on every paint and drawn at the top-left
            // corner.
            g.drawImage(ResourceUtils.loadImage(imagePath), 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (overlayImagePaths != null) {
            for (int i = 0; i < overlayImagePaths.length; i++) {
                g.drawImage(ResourceUtils.loadImage(overlayImagePaths[i]), 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }

        if (textLines != null) {
            g.setColor(0xffffff);
            g.setFont(titleFont);
            // Reserves four line heights above a 30-pixel bottom margin, or five when there are
            // more than four lines. With a 16-pixel font, 3 lines and a 320-pixel screen, topY =
            // 64 and the first line starts at 320-30-64 = 226.
            int topY = 4 *  titleFont.getHeight();
            if (textLines.length > 4) {
                topY = topY + titleFont.getHeight();
            }
            int startY = BaseScreen.getScreenHeight() - 30 - topY;
            for (int i = 0; i < textLines.length; i++) {
                // String resource 47 selects alignment: "0" left-aligns at x 10, and anything else
                // right-aligns to x 230.
                if (Strings.getString(47).equals("0")) {
                    g.drawString(textLines[i], 10, startY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(textLines[i], 230, startY, Graphics.RIGHT | Graphics.TOP);
                }
                startY = startY +  titleFont.getHeight();

            }
        }

        if (pointer != null) {
            // Set on every paint because TopicMenu shares one pointer sprite among pages at
            // different positions; setPosition places the sprite's top-left corner.
            pointer.setPosition(pointerX, pointerY);
            pointer.paint(g);
        }

        if (overlay != null) {
            overlay.drawOverlay(g);
        }
    }
}
