package com.nokia.mid.appl.mupe.ui;

/**
 * A rectangle: x, y, width, height.
 */
public class Rect {
    public int x, y, w, h;

    public Rect() {
    }

    public Rect(int x, int y, int w, int h) {
        set(x, y, w, h);
    }

    public void set(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void copy(Rect r) {
        set(r.x, r.y, r.w, r.h);
    }

    public void reset() {
        set(0, 0, 0, 0);
    }

    /** Puts the overlap of a and b in out (when out is not null); false when there is none. */
    public static boolean intersection(Rect a, Rect b, Rect out) {
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y);
        int x2 = Math.min(a.x + a.w, b.x + b.w), y2 = Math.min(a.y + a.h, b.y + b.h);
        if (x2 <= x1 || y2 <= y1) {
            if (out != null) {
                out.set(x1, y1, 0, 0);
            }
            return false;
        }
        if (out != null) {
            out.set(x1, y1, x2 - x1, y2 - y1);
        }
        return true;
    }

    /** Puts the smallest rectangle holding a and b in out; an empty one counts for nothing. */
    public static void union(Rect a, Rect b, Rect out) {
        if (a.w <= 0 || a.h <= 0) {
            out.copy(b);
            return;
        }
        if (b.w <= 0 || b.h <= 0) {
            out.copy(a);
            return;
        }
        int x1 = Math.min(a.x, b.x), y1 = Math.min(a.y, b.y);
        int x2 = Math.max(a.x + a.w, b.x + b.w), y2 = Math.max(a.y + a.h, b.y + b.h);
        out.set(x1, y1, x2 - x1, y2 - y1);
    }
}
