/*
 * Base for drawable widgets bound to a GameCanvas. Each one starts hidden, with priority 1 and
 * bounds sized to the canvas clip, and subclasses supply paint.
 */
package com.nokia.mid.appl.kqq4.ui.library;

import javax.microedition.lcdui.Graphics;

public abstract class Component {

  private boolean visible = false;
  private int priority = 1;
  /**
   * 当绘制组件时候,可绘制的区域
   */
  protected ClipState bounds;
  /** 属于的画布 */
  protected final GameCanvas screen;

  /** 创建一个指定区域和整个画布一样的控件 */
  public Component(GameCanvas parent) {
    this.screen = parent;
    // Keeps the width and height of the canvas clip but sets the origin to 0,0.
    this.bounds = new ClipState(parent.getClipBounds());
    bounds.y = 0;
    bounds.x = 0;
  }

  /**
   * 重新布局
   */
  protected void onLayout(int type) {
  }

  /** 绘制 */
  protected abstract void paint(Graphics g);

  public final boolean isVisible() {
    return visible;
  }

  /** 设置可见度 */
  public final void setVisible(boolean newValue) {
    visible = newValue;
  }

  public final int getPriority() {
    return priority;
  }

  public final ClipState getBounds() {
    return new ClipState(bounds);
  }
}
