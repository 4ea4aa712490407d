/*
 * Wraps a Graphics and passes each call it overrides straight to it, so the screen looks the same.
 * The four text-drawing methods also add the text they draw to a list, in drawing order, before
 * passing the call on. A test can read that list to see which strings a Canvas painted.
 */
package testkit;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that draws through the emulator's own and keeps the text drawn, so a test can read
 * what a Canvas shows.
 */
final class TextRecorder extends Graphics {

    /**
     * Grows with every text call and is cleared nowhere in this class, so a test must clear it or
     * note its size before a repaint to see only the new text.
     */
    final List<String> texts = new ArrayList<>();
    /**
     * Does the real drawing and holds all drawing state, such as colour, clip and translation, so
     * the getters return its values.
     */
    private final Graphics g;

    TextRecorder(Graphics g) {
        this.g = g;
    }

    /**
     * The text is added before the wrapped call, so the entry stays in the list even if the real
     * draw throws.
     */
    public void drawString(String s, int x, int y, int a) { texts.add(s); g.drawString(s, x, y, a); }
    /**
     * Only the drawn slice is recorded: for s = "Score 42", o = 6 and n = 2 it adds "42". A bad
     * range throws from substring before anything is drawn.
     */
    public void drawSubstring(String s, int o, int n, int x, int y, int a) { texts.add(s.substring(o, o + n)); g.drawSubstring(s, o, n, x, y, a); }
    /**
     * Each char becomes its own entry, so text drawn one char at a time appears split across
     * entries.
     */
    public void drawChar(char c, int x, int y, int a) { texts.add(String.valueOf(c)); g.drawChar(c, x, y, a); }
    /**
     * Builds a new String from the slice, so later changes to the char array do not change the
     * recorded text.
     */
    public void drawChars(char[] c, int o, int n, int x, int y, int a) { texts.add(new String(c, o, n)); g.drawChars(c, o, n, x, y, a); }

    public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public int getClipX() { return g.getClipX(); }
    public int getClipY() { return g.getClipY(); }
    public int getClipWidth() { return g.getClipWidth(); }
    public int getClipHeight() { return g.getClipHeight(); }
    public void translate(int x, int y) { g.translate(x, y); }
    public int getTranslateX() { return g.getTranslateX(); }
    public int getTranslateY() { return g.getTranslateY(); }
    public void setColor(int c) { g.setColor(c); }
    public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
    public int getColor() { return g.getColor(); }
    public int getRedComponent() { return g.getRedComponent(); }
    public int getGreenComponent() { return g.getGreenComponent(); }
    public int getBlueComponent() { return g.getBlueComponent(); }
    public void setGrayScale(int v) { g.setGrayScale(v); }
    public int getGrayScale() { return g.getGrayScale(); }
    public void setFont(Font f) { g.setFont(f); }
    public Font getFont() { return g.getFont(); }
    public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
    public int getStrokeStyle() { return g.getStrokeStyle(); }
    public int getDisplayColor(int c) { return g.getDisplayColor(c); }
    public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
    public void drawRect(int a, int b, int c, int d) { g.drawRect(a, b, c, d); }
    public void fillRect(int a, int b, int c, int d) { g.fillRect(a, b, c, d); }
    public void drawRoundRect(int a, int b, int c, int d, int e, int f) { g.drawRoundRect(a, b, c, d, e, f); }
    public void fillRoundRect(int a, int b, int c, int d, int e, int f) { g.fillRoundRect(a, b, c, d, e, f); }
    public void drawArc(int a, int b, int c, int d, int e, int f) { g.drawArc(a, b, c, d, e, f); }
    public void fillArc(int a, int b, int c, int d, int e, int f) { g.fillArc(a, b, c, d, e, f); }
    public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
    public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
    public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int an) { g.drawRegion(i, a, b, c, d, t, x, y, an); }
    public void drawRGB(int[] p, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(p, o, s, x, y, w, h, a); }
    public void copyArea(int a, int b, int c, int d, int e, int f, int an) { g.copyArea(a, b, c, d, e, f, an); }
}
