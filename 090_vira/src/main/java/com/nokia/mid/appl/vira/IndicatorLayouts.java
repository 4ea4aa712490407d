/*
 * Maps a fixed set of indicator names to hard-coded screen rectangles built once in the
 * constructor; getBounds returns null for any name not in that set.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

public class IndicatorLayouts extends LayoutProvider {

    private Hashtable layouts = null;

    public IndicatorLayouts() {
        this.layouts = new Hashtable();
        layouts.put("frequency", new Rect(4, 4, 64, 32));
        layouts.put("mute", new Rect(240, 8, 30, 30));
        layouts.put("volume", new Rect(0, 0, 182, 8));
        layouts.put("interaction", new Rect(240, 0, 28, 8));
    }

    public Rect getBounds(String name) {
        return (Rect) layouts.get(name);
    }
}
