/*
 * Drawing hook that TopicPage.paint calls last, after its other layers.
 */
package com.nokia.mid.appl.intro.topic;

import javax.microedition.lcdui.Graphics;

public interface TopicOverlay {
    public void drawOverlay(Graphics g);
}
