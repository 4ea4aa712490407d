package com.nokia.mid.appl.kqq4.ui.library;

/** A rectangle: the area a component or part of it paints in. */
public class ClipState {
    public int x;
    public int y;
    public int width;
    public int height;

    public ClipState() {
    }

    public ClipState(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public ClipState(ClipState other) {
        this(other.x, other.y, other.width, other.height);
    }

    /** True when the other rectangle lies wholly inside this one. */
    public boolean contains(ClipState other) {
        return other.x >= x && other.y >= y && other.x + other.width <= x + width
                && other.y + other.height <= y + height;
    }
}
