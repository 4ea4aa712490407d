package com.nokia.mid.appl.mupe.ui.canvas;

/**
 * A canvas item the pointer drags (a scroll bar); the item classes that scroll extend it.
 */
public abstract class UICanvasScrollbar extends CanvasItem {
    public abstract void handlePointerClick(int x, int y);

    public abstract void handlePointerDrag(int x, int y);
}
