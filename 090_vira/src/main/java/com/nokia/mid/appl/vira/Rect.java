package com.nokia.mid.appl.vira;

/**
 * Rect describes a Rectangular area
 * using 4 integers:
 * upper-left corner (x,y) and attributes width and height.
 */
public class Rect {

  public int x;
  public int y;
  public int width;
  public int height;

  /**
   * Construct a rectangle.
   * @param xIn x
   * @param yIn y
   * @param widthIn width
   * @param heightIn height
   */
  public Rect(int xIn, int yIn, int widthIn, int heightIn){
    x = xIn;
    y = yIn;
    width = widthIn;
    height = heightIn;
  }

  /**
   * get height
   * @return height
   */
  public int getHeight(){
    return height;
  }

  /**
   * get width
   * @return width
   */
  public int getWidth(){
    return width;
  }

  /**
   * get x
   * @return x
   */
  public int getX(){
    return x;
  }

  /**
   * get y
   * @return y
   */
  public int getY(){
    return y;
  }

  /**
   * Check if given rectangle is contained by this rectangle.
   * @param rectIn rectangle
   * @return true if rectIn lies inside this rectangle
   */
  public boolean contains(Rect rectIn){
    return Rect.containsRect(this, rectIn);
  }

  /**
   * Check if rectIn lies inside rect.
   * @param rect rectangle
   * @param rectIn rectangle in
   * @return true/false
   */
  private static boolean containsRect(Rect rect, Rect rectIn){
    int x1 = rectIn.x;
    int y1 = rectIn.y;
    int w1 = rectIn.width;
    int h1 = rectIn.height;
    int w = rect.width;
    int h = rect.height;
    // Any negative width or height, on either rectangle, means not contained.
    if ((w | h | w1 | h1) < 0) {
      return false;
    }
    int x = rect.x;
    int y = rect.y;
    if (x1 < x || y1 < y) {
      return false;
    }
    // From here w and h hold the right and bottom edges. The <= branches handle edges that
    // overflowed int, and a zero-size inner rectangle always returns false. Example: (0,0,10,10)
    // contains (2,2,8,8), since edge 10 is not past 10.
    w += x;
    w1 += x1;
    if (w1 <= x1) {
      if (w >= x || w1 > w) return false;
    }
    else {
      if (w >= x && w1 > w) return false;
    }
    h += y;
    h1 += y1;
    if (h1 <= y1) {
      if (h >= y || h1 > h) return false;
    }
    else {
      if (h >= y && h1 > h) return false;
    }
    return true;
  }

  /**
   * Check the given rectangle against this one for overlap.
   * @param rectIn rectangle in
   * @return true if both rectangles have a positive size and overlap
   */
  public boolean disjointFrom(Rect rectIn) {
    int rw = this.width;
    int rh = this.height;
    int tw = rectIn.width;
    int th = rectIn.height;
    // Returns true only when both rectangles have positive size and their areas overlap. The "<"
    // tests accept edges that overflowed int.
    if (tw <= 0 || th <= 0 || rw <= 0 || rh <= 0) return false;
    int tx = rectIn.x;
    int ty = rectIn.y;
    int x = this.x;
    int y = this.y;
    tw += tx;
    th += ty;
    rw += x;
    rh += y;
    // Rectangles that only touch give false. Example: (0,0,10,10) and (10,0,5,5) fail because edge
    // 10 is not greater than x 10.
    return
        (tw < tx || tw > x) &&
        (th < ty || th > y) &&
        (rw < x || rw > tx) &&
        (rh < y || rh > ty);
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return super.toString();
  }
}
