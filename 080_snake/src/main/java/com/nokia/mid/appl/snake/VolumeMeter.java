/*
 * Shows a nine-bar volume meter under a title and lets the arrow keys move level between 0 and 8,
 * repainting at once after each change; the chosen value is left in the public level field.
 */
package com.nokia.mid.appl.snake;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class VolumeMeter extends javax.microedition.lcdui.Canvas {

	public int level;
	Snake snake;

	public VolumeMeter(Snake snake, int level) {

		this.snake = snake;
		this.level = level;

		refresh();
	}//VolumeMeter()


	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 160);

		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

		g.drawString(TextResources.get(71), 1, 1, Graphics.TOP | Graphics.LEFT);

		int x = 5;
		int y = 85;
		// Bar i is 7*(i+1) pixels tall on a 13-pixel step, and bars 0 to level are filled, so
		// level 3 fills four bars.
		for (int i = 0; i <= 8; i++) {
			g.drawLine(x + 1, y, x + 9, y);
			g.drawLine(x + 9, y, x + 9, y - 7 * (i + 1));

			if (i <= level) {
				g.fillRect(x, y - 7 * (i + 1) - 1, 8, 7 * (i + 1));
			}//if

			x += 13;
		}//for
	}//paint()


	protected void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
		case RIGHT:
			level++;
			break;
		case DOWN:
		case LEFT:
			level--;
			break;
		}//switch

		// The clamp runs after each change and keeps level within 0 to 8.
		if (level < 0) {
			level = 0;
		}//if

		if (level > 8) {
			level = 8;
		}//if

		refresh();
	}//keyPressed()


	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}//keyRepeated()


	public void refresh() {
		repaint();
		// serviceRepaints makes the pending paint finish before refresh returns.
		serviceRepaints();
	}//refresh()

}//class VolumeMeter
