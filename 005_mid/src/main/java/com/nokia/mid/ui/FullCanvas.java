/*
 * Canvas base that turns on full-screen mode when constructed and reports a fixed 128 by 116 pixel
 * size.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   
    protected FullCanvas() {
        setFullScreenMode(true);
    }
    
    public int getWidth(){
        return 128;
    }
    
    public int getHeight(){
        return 116;
    }

}
