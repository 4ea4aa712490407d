/*
 * Describes one run placed by TextBlock: a text string, an emoticon code or an image, tagged with
 * its line index and the width it takes on that line. kind records which constructor built it, and
 * paint picks the matching drawing call.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextSegment {

    public TextSegment(TextBlock owner, String string, int line, int width, Font font) {
        this.text = string;
        this.line = line;
        this.width = width;
        this.font = font;
        this.kind = 0;
    }

    /**
     * emoteID is the character that followed the emoticon marker in the text; paint passes it on
     * to EmoticonPicker.
     */
    public TextSegment(TextBlock owner, int emoteID, int line, int width) {
        this.charCode = emoteID;
        this.line = line;
        this.width = width;
        this.kind = 1;
    }

    public TextSegment(TextBlock owner, javax.microedition.lcdui.Image image, int line, int width) {
        this.image = image;
        this.line = line;
        this.width = width;
        this.kind = 2;
    }

    /**
     * A null image draws nothing but still takes up its width.
     */
    public final void paint(int x, int y, javax.microedition.lcdui.Graphics g) {
        // draw image or text, depending on what this instance
        // represents

        if(this.kind == 0) {
            TextRenderer.drawText(this.text, x, y, 20, this.font, g);
            return;
        }
        
        if(this.kind == 2) {
            if(this.image != null) {
                g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
            }
            
        } else if(this.kind == 1) {
            EmoticonPicker.drawEmoticon(g, x, y, 20, this.charCode, true);
        }
    }

    /**
     * kind is 0 for text, 1 for an emoticon or 2 for an image; width is the advance TextBlock adds
     * after painting this run.
     */
    public int kind = -1, line = -1, width = 0;
    public String text = "";
    public int charCode = 0;
    public javax.microedition.lcdui.Font font;
    public javax.microedition.lcdui.Image image = null;
}
