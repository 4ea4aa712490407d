/*
 * A named style holding a colour and a selected flag. The colour starts as 16777215, which is
 * white (0xFFFFFF), and the flag starts false. The setters store any value given.
 */
package com.nokia.mid.appl.vira;

public class TextStyle2
{
  private int color = 16777215;

  private boolean selected = false;
  private String name = null;

  public TextStyle2(String name) {
    this.name = name;
  }
  public final int getColor() { return this.color; }

  public final void setColor(int colorValue)
  {
    this.color = colorValue;
  }

  public final String getName() {
    return this.name;
  }

  public final boolean isSelected() {
    return this.selected;
  }

  public final void setSelected(boolean selected) {
    this.selected = selected;
  }
}
