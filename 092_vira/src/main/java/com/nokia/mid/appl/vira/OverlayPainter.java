/*
 * Keeps the overlay's text, size, highlight, line limit and scroll offset as values arrive through
 * ValueListener callbacks, and draws them through the RegionPainter. Text, size and highlight
 * changes repaint the host at once. Line limit and scroll offset changes show only on the next
 * paint.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

public final class OverlayPainter implements ValueListener {
   private RegionPainter renderer;
   private String text = null;
   private int fontSize = 0;
   /**
    * -1 until setLineLimit is called; the value is passed to the renderer as is.
    */
   private int lineLimit = -1;
   private int scrollOffset = 0;
   boolean highlighted = false;
   private Repaintable host;

   public OverlayPainter(RegionPainter renderer, Repaintable host) {
      this.host = host;
      this.renderer = renderer;
   }

   public final void paint(Graphics graphics) {
      this.renderer.draw(graphics, this.text, this.highlighted, this.fontSize, this.lineLimit, this.scrollOffset);
   }

   public final void onString(String text) {
      this.text = text;
      this.host.repaint();
   }

   public final void onIntValue(int fontSize) {
      this.fontSize = fontSize;
      this.host.repaint();
   }

   /**
    * Index changes do not affect the overlay.
    */
   public final void onIndexChanged(int index) {
   }

   public final void setScrollOffset(int scrollOffset) {
      this.scrollOffset = scrollOffset;
   }

   public final void setLineLimit(int lineLimit) {
      this.lineLimit = lineLimit;
   }

   /**
    * The host is refreshed before the repaint, so the repaint sees the new highlight.
    */
   public final void onBoolean(boolean highlighted) {
      this.highlighted = highlighted;
      this.host.refresh();
      this.host.repaint();
   }
}
