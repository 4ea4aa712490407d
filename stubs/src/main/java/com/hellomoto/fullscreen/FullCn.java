package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas (com.hellomoto.fullscreen.FullCn): a Canvas
 * that covers the whole screen. Subclasses paint it.
 */
public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}
