/*
 * A RequestState drawn with one of three ImageItems chosen by its state. setActive(true) loads
 * each non-null visual. draw picks the selected visual while busy, the pressed visual while
 * pending, and the normal visual otherwise.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TriStateItem extends RequestState
{
  private ImageItem normalVisual = null;
  private ImageItem selectedVisual = null;
  private ImageItem pressedVisual = null;

  public TriStateItem(String title, ImageItem item1, ImageItem item2, ImageItem item3) {
    setTitle(title);
    this.normalVisual = item1;
    this.selectedVisual = item2;
    this.pressedVisual = item3;
  }

  /**
   * Only true has an effect. A false call neither unloads nor changes any visual.
   */
  public final void setActive(boolean flag) throws IOException {
    if (flag) {
      if (this.normalVisual != null) {
        this.normalVisual.setLoaded(flag);
      }
      if (this.selectedVisual != null) {
        this.selectedVisual.setLoaded(flag);
      }
      if (this.pressedVisual != null)
        this.pressedVisual.setLoaded(flag);
    }
  }

  /**
   * Busy takes precedence over pending. The chosen visual is dereferenced, so the visual for the
   * current state must not be null when drawing. No refresh target is passed on.
   */
  public final void draw(int originX, int originY, int width, int height, Graphics cg, Refreshable idle)
  {
    ImageItem visual = this.normalVisual;
    if (super.isBusy()) {
      visual = this.selectedVisual;
    } else if (super.isPending()) {
      visual = this.pressedVisual;
    }
    visual.draw(originX, originY, width, height, cg, null);
  }
}
