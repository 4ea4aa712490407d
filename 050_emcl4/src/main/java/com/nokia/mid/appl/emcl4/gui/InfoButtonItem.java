/*
 * Draws a form row with an icon in a 25-pixel column, a title in medium font and a value line in
 * small font below it, and turns key and command input into numeric codes queued on an
 * ActionController. The constructor's mode picks the title, the value text, the command and the
 * icon. Modes 1 and 2 show the passed value, while modes 3 and 4 leave the value line empty. The
 * Arabic style flag from SettingsStore mirrors positions and anchors, and also swaps the codes
 * that left and right keys send. The item listens to its own default command, so selection ends in
 * commandAction.
 */
package com.nokia.mid.appl.emcl4.gui;

import com.nokia.mid.appl.emcl4.ActionController;
import com.nokia.mid.appl.emcl4.Navigator;
import com.nokia.mid.appl.emcl4.StringTable;
import com.nokia.mid.appl.emcl4.UiFactory;
import com.nokia.mid.appl.emcl4.data.SettingsStore;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Form item showing a label, a value line and an arrow icon; its default
 * command passes a mode-dependent action to the listener.
 */
public final class InfoButtonItem extends BaseItem implements ItemCommandListener {
	/** mode */
	private int mode;
	
	/** default anchor */
	private int anchor;
	
	/** default value anchor */
	private int valueAnchor;
	
	/** image x */
	private int imageX;
	
	/** label x */
	private int labelX;
	
	/** value x */
	private int valueX;
	
	/** action command */
	private Command actionCommand;
	
	/** labels */
	private String[] labels;
	
	/** fonts */
	private Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_MEDIUM),
							Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL)};
	
	/** listener */
	private ActionController listener;

	/**
	 * Constructor
	 * @param listener
	 * @param owner
	 * @param parent
	 * @param mode
	 * @param value
	 */
	public InfoButtonItem(ActionController listener, Navigator owner, Form parent, int mode, int value) {
		super(owner, parent);
		this.mode = mode;
		this.listener = listener;
		
		// Positions are fixed once here from the minimum content width. In Arabic style the icon
		// column sits on the left, so the title starts at 27 and the value is right-anchored 2
		// pixels in from the right edge.
		if (SettingsStore.isArabicStyle()) {
			labelX = 27;
			valueX = super.getMinContentWidth() - 2;
			anchor = Graphics.TOP | Graphics.LEFT;
			valueAnchor = Graphics.TOP | Graphics.RIGHT;
		}
		else {
			// The icon column is on the right here: with a minimum content width of 200 the title
			// is right-anchored at 173 and the value left-anchored at 2.
			labelX = super.getMinContentWidth() - 25 - 2;
			valueX = 2;
			anchor = Graphics.TOP | Graphics.RIGHT;
			valueAnchor = Graphics.TOP | Graphics.LEFT;
		}
		
		// Modes 1 and 3 share title 103 and command text 141, and modes 2 and 4 share title 97 and
		// command text 140. Only modes 1 and 2 fill the value line, by inserting the value into
		// string 98.
		switch (this.mode) {
		case 1:
			labels = new String[] { StringTable.get(103), StringTable.format(98, new String[] { String.valueOf(value) }) };
			actionCommand = new Command(StringTable.get(141), Command.OK, 0);
			break;
			
		case 2:
			labels = new String[] { StringTable.get(97), StringTable.format(98, new String[] { String.valueOf(value) }) };
			actionCommand = new Command(StringTable.get(140), Command.OK, 0);
			break;
			
		case 3:
			labels = new String[] { StringTable.get(103), "" };
			actionCommand = new Command(StringTable.get(141), Command.OK, 0);
			break;
			
		case 4:
			labels = new String[] { StringTable.get(97), "" };
			actionCommand = new Command(StringTable.get(140), Command.OK, 0);
			break;

		default:
			// ignore
			break;
		}
		// The select key reaches commandAction, which matches against this exact Command instance.
		super.setDefaultCommand(actionCommand);
		super.setItemCommandListener(this);
	}

	/**
	 * @see javax.microedition.lcdui.Item#traverse(int, int, int, int[])
	 */
	protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
		// Only a focused item in mode 3 or 4 claims horizontal keys. The codes swap in Arabic
		// style so a screen direction keeps its meaning, and returning true keeps focus on this
		// item.
		if (focused && (mode == 4 || mode == 3)) {
			if (dir == Canvas.RIGHT) {
				this.listener.enqueue(SettingsStore.isArabicStyle() ? 20 : 21, null);
				return true;
			}
			else if (dir == Canvas.LEFT) {
				this.listener.enqueue(SettingsStore.isArabicStyle() ? 21 : 20, null);
				return true;
			}
		}
		return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}
	
	/**
	 * @see javax.microedition.lcdui.Item#paint(javax.microedition.lcdui.Graphics, int, int)
	 */
	public final void paint(Graphics g, int w, int h) {
		super.paint(g, w, h);
		
		Image img = null;
		switch (mode) {
		case 1: img = UiFactory.getImage(20); break;
		case 2: img = UiFactory.getImage(19); break;
		// Arrow icons 30 and 31 swap in Arabic style so they point the mirrored way.
		case 3: img = UiFactory.getImage(SettingsStore.isArabicStyle() ? 31 : 30); break;
		case 4: img = UiFactory.getImage(SettingsStore.isArabicStyle() ? 30 : 31); break;
		default:
			// no image
		}
		
		if (img != null) {
			// Centres the icon in the 25-pixel column: a 15-wide image gives (25-15)>>1 = 5, so x
			// is 5 on the left, or width minus 5 as a right anchor.
			if (SettingsStore.isArabicStyle())
				imageX = ((25 - img.getWidth()) >> 1);
			else
				imageX = getMinContentWidth() - ((25 - img.getWidth()) >> 1);
			g.drawImage(img, imageX, (getMinimumHeight() - img.getHeight()) >> 1, anchor);
		}
		
		if (labels != null) {
			g.setFont(fonts[0]);
			g.drawString(labels[0], labelX, 0, anchor);
			// The passed height is reused as the value line's y, one medium-font line below the
			// title.
			h = fonts[0].getHeight();
			
			g.setFont(fonts[1]);
			g.drawString(labels[1], valueX, h, valueAnchor);
			
			for (int i = 2; i < labels.length; i++) {
				g.setFont(fonts[i]);
				g.drawString(labels[i], labelX, h, anchor);
				h += fonts[i].getHeight();
			}
		}
	}
	
	/**
	 * @see javax.microedition.lcdui.ItemCommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Item)
	 */
	public final void commandAction(Command c, Item item) {
		// Mode 2 sends code 6 and mode 1 sends 7. Modes 4 and 3 send 20 and 21, the codes the left
		// and right keys send outside Arabic style.
		if (item == this && c == actionCommand) {
			if (mode == 2)
				this.listener.enqueue(6, null);
			else if (mode == 1)
				this.listener.enqueue(7, null);
			else if (mode == 4)
				this.listener.enqueue(20, null);
			else if (mode == 3)
				this.listener.enqueue(21, null);
		}
	}
}
