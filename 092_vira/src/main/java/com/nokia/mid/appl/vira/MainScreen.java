/*
 * Full-screen canvas for a 128 by 160 pixel display, split into three bands passed to BaseScreen:
 * rows 0–14, 14–142 and 142–160. It fills the whole screen white and paints a dark grey footer
 * with three key labels aligned left, right and centred.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

public final class MainScreen extends BaseScreen {
	public MainScreen(VRMIDlet midlet, ScreenNavigator navigator, TickerRotator tickerRotator) {
		super(midlet, navigator, tickerRotator,
				new Rect(0, 14, 128, 128),
				new Rect(0, 0, 128, 14),
				new Rect(0, 142, 128, 18));
		setFullScreenMode(true);
	}

	protected final void paintBackground(Graphics g) {
		// The previous clip is saved and restored so the full-screen clip set here does not leak
		// into later painting.
		Rect originalClip = getClip(g);
		g.setClip(0, 0, 128, 160);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 128, 160);
		applyClip(originalClip, g);
	}

	/* (non-Javadoc)
	 * @see com.nokia.mid.appl.vira.BaseScreen#paintFooter(javax.microedition.lcdui.Graphics)
	 */
	protected final void paintFooter(Graphics g) {
		g.setClip(0, 142, 128, 18);
		g.setColor(0x555555);
		g.fillRect(0, 142, 128, 18);
		g.setFont(BoldSmallFontHolder.boldFont);
		g.setColor(0xffffff);
		// Text is anchored at y 158, two pixels above the bottom edge of the 18-pixel footer.
		g.drawString(labelFor(-6), 2, 158, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(labelFor(-7), 126, 158, Graphics.RIGHT | Graphics.BOTTOM);
		g.drawString(labelFor(-5), 64, 158, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
