/*
 * Custom form item drawing one summary line for a CoinSet: its number, bonus counts and amount via
 * template 31. Its Select command pushes a CoinDetailScreen. Content size is fixed at the given
 * width minus 2 by one font line. traverse and traverseOut set a focus flag that picks highlight
 * colors 2 and 3 or plain color 1 when painting.
 */
package com.nokia.mid.appl.coin.ui.screens;

import com.nokia.mid.appl.coin.Strings;
import com.nokia.mid.appl.coin.manager.DisplayManager;
import com.nokia.mid.appl.coin.misc.CoinSet;
import com.nokia.mid.appl.coin.util.Commands;
import com.nokia.mid.appl.coin.util.Formatter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public class CoinItem extends CustomItem implements ItemCommandListener {
	/**
	 * Shared by all instances; its height is also the item's content height.
	 */
	private static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	private CoinSet coin;

	private String label;

	private int width;

	private boolean focused;

	public CoinItem(String title, int number, CoinSet coin, int width) {
		super(title);

		this.coin = coin;
		this.width = width;

		String amount = Formatter.getInstance().formatAmount(coin.getTotal(),
				coin.getCollected(), coin.getMissed());
		String bonus = Formatter.getInstance().formatCounts(coin.getBonus(),
				coin.getRemaining());
		// Label is built once here, so later changes in the CoinSet are not shown until a new item
		// is made.
		this.label = Strings.format(31, new String[] {
				String.valueOf(number), bonus, amount });

		addCommand(Commands.SELECT);
		setItemCommandListener(this);
	}

	protected int getMinContentWidth() {
		// E.g. width 128 gives a content width of 126.
		return width - 2;
	}

	protected int getMinContentHeight() {
		return font.getHeight();
	}

	protected int getPrefContentWidth(int width) {
		return getMinContentWidth();
	}

	protected int getPrefContentHeight(int width) {
		return getMinContentHeight();
	}

	protected void paint(Graphics g, int w, int h) {
		g.setFont(font);

		if (focused) {
			int back = DisplayManager.getInstance().getColor(2);
			int fore = DisplayManager.getInstance().getColor(3);
			g.setColor(back);
			g.fillRect(0, 0, getMinContentWidth(), getMinContentHeight());
			g.setColor(fore);
			// When string 47 is "0" the label is left-aligned at x 0; otherwise it is
			// right-aligned at x 120 whatever the item's width.
			if (Strings.get(47).equals("0"))
				g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(label, 120, 0, Graphics.TOP | Graphics.RIGHT);
		} else { // not focused
			g.setColor(DisplayManager.getInstance().getColor(1));
			if (Strings.get(47).equals("0"))
				g.drawString(label, 0, 0, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(label, 120, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void commandAction(Command c, Item item) {
		if (c == Commands.SELECT)
			DisplayManager.getInstance().push2(new CoinDetailScreen(coin));
	}

	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		// Returning false takes focus without internal traversal; the flag only affects the next
		// paint.
		focused = true;
		return false;
	}

	protected void traverseOut() {
		focused = false;
	}
}
