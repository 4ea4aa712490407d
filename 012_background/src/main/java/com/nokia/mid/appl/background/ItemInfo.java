package com.nokia.mid.appl.background;

/**
 * A class that stores information about an item.
 */
final class ItemInfo
{
  /**
   * Creates a new structure for item information with the given data.
   * Empty strings are stored as <code>null</code>.
   * @param type       the type of the item.
   * @param title      the title of the item.
   * @param subtitle   the subtitle for the item.
   * @param icon       the icon of the item.
   * @param x          the x-coordinate of the item.
   * @param y          the y-coordinate of the item.
   * @param width      the width of the item.
   * @param height     the height of the item.
   */
  public ItemInfo( byte type,
                   String title,
                   String subtitle,
                   String icon,
                   int x, int y,
                   int width, int height )
  {
    this.type     = type;
    // "".equals also accepts null. Null and empty strings are both stored as null, and the getters
    // return "" for both.
    this.title    = "".equals( title ) ? null : title;
    this.subtitle = "".equals( subtitle ) ? null : subtitle;
    this.icon     = "".equals( icon ) ? null : icon;
    this.x        = x;
    this.y        = y;
    this.width    = width;
    this.height   = height;
  }

  // Attributes //

  public final void setX( int x )
  {
    // Only x, y and height can change after construction.
    this.x = x;
  }
  public final void setY( int y )
  {
    this.y = y;
  }
  public final byte getType()
  {
    return type;
  }
  public final String getTitle()
  {
    return title == null ? "" : title;
  }
  public final String getSubtitle()
  {
    return subtitle == null ? "" : subtitle;
  }
  public final String getIcon()
  {
    return icon == null ? "" : icon;
  }
  public final int getX()
  {
    return x;
  }
  public final int getY()
  {
    return y;
  }
  public final int getWidth()
  {
    return width;
  }
  public final int getHeight()
  {
    return height;
  }
  public final void setHeight ( int newHeight )
  {
    height = newHeight;
  }

  private int    x;
  private int    y;
  private int    width;
  private int    height;
  private byte   type;
  private String title;
  private String subtitle;
  private String icon;
}
