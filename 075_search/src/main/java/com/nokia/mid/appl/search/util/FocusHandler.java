/*
 * An invisible 1x1 form item that, when focus reaches it by an arrow key, passes focus straight on
 * to one of two other items through the MIDlet's display. LEFT and DOWN go to the first item given
 * to the constructor, and UP and RIGHT go to the second.
 */
package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public class FocusHandler extends CustomItem {

		Item upItem = null;

		Item downItem = null;

		public FocusHandler(Item uUpItem, Item uDownItem) {
			super("");

			upItem = uUpItem;
			downItem = uDownItem;
		}

		protected int getMinContentWidth() {
			return 1;
		}

		protected int getMinContentHeight() {
			return 1;
		}

		protected int getPrefContentWidth(int width) {
			return 1;
		}

		protected int getPrefContentHeight(int height) {
			return 1;
		}

		protected void paint(Graphics g, int w, int h) {

		}

		protected boolean traverse(int dir, int viewportWidth,
				int viewportHeight, int[] visRect_inout) {

			switch (dir) {

			case Canvas.UP:
				SearchMIDlet.getDisplay().setCurrentItem(downItem);
				return true;
			case Canvas.LEFT:
				SearchMIDlet.getDisplay().setCurrentItem(upItem);
				return true;
			case Canvas.RIGHT:
				SearchMIDlet.getDisplay().setCurrentItem(downItem);
				return true;
			case Canvas.DOWN:
				SearchMIDlet.getDisplay().setCurrentItem(upItem);
				return true;

			}

			// Any other direction, such as none, also returns true, so traversal is claimed
			// without moving focus elsewhere.
			return true;
		}

	}
