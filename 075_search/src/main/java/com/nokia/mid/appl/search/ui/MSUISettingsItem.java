/*
 * A settings form item that shows a bold label on one line with its value right-aligned and
 * wrapped below it. setValue pre-wraps the value to the screen width, to at most 10 lines, and
 * this drives both the preferred height and paint. traverse and traverseOut toggle the focused
 * flag that switches paint to highlight colours. Every showNotify after the first asks the owning
 * SettingsScreen to refresh this item's value.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.ui.views.SettingsScreen;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.util.Vector;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MSUISettingsItem extends CustomItem {

	String label=null;
	String value=null;
	Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	Font valueFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	SettingsScreen screen=null;
	/**
	 * Set on traversal in and cleared on traversal out. When true, paint fills with the highlight
	 * background and draws in the highlight foreground.
	 */
	public boolean focused=false;
	/**
	 * Distinguishes the first showNotify, which does nothing, from later ones that trigger
	 * screen.updateValue.
	 */
	boolean shownOnce=false;
	String[] wrappedLines=null;
	
	public MSUISettingsItem(String label,String value,SettingsScreen screen){
		super("");
		this.label=label;
		this.screen=screen;
		setValue(value);
	}
	
	
	

	
	
	/**
	 * A null value keeps any earlier wrappedLines. paint skips drawing when value is null, but the
	 * height still counts those old lines.
	 */
	public void setValue(String value){
		this.value=value;
		if(value!=null){
			Vector temp=TextWrapUtil.wrap(value, valueFont, screen.getWidth(), 10, true);
			wrappedLines=new String[temp.size()];
			temp.copyInto(wrappedLines);
		}
		invalidate();
	}

	
	protected int getMinContentWidth() {
		return getPrefContentWidth(0);
	}

	protected int getMinContentHeight() {
		return getPrefContentHeight(0);
	}

	protected int getPrefContentWidth(int width) {
		if (screen != null) {
			return screen.getWidth();
		} else {
			return 0;
		}
	}

	/**
	 * Label height plus one value-font line per wrapped line, or one line when nothing is wrapped.
	 * A 20 px title font with 3 wrapped lines of a 14 px font gives 20 + 42 = 62.
	 */
	protected int getPrefContentHeight(int height) {
		int titleH = titleFont.getHeight();
		int valueH = 0;
		if (wrappedLines != null) {
			valueH = valueFont.getHeight() * wrappedLines.length;
		} else {
			valueH = valueFont.getHeight();
		}
		return titleH + valueH;
	}

	protected void paint(Graphics g, int w, int h) {

		int titleY = 0;

		
		if (focused) {
			g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND));
			g.fillRect(0, 0, w, h);
			g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
		} else {
			g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND));
		}

		g.setFont(titleFont);
		if (label != null) {
	        // Anchor 0 is treated as top-left by the graphics API.
	        g.drawString(label, 0, titleY,  0);
		}

		g.setFont(valueFont);
		if (value != null) {


			int screenWidth = screen.getWidth();
			

			int valueY = titleY;
			int valueW = 0;
			if (wrappedLines != null) {
				// Each line's x is the screen width minus that line's width, so lines end flush
				// with the right edge whatever their lengths.
				for (int i = 0; i < wrappedLines.length; i++) {

					// values are right-aligned
					valueW = screen.getWidth() - valueFont.stringWidth(wrappedLines[i]);

					// Line i is drawn below the title, i value-font heights further down.
					g.drawString(wrappedLines[i] , valueW, valueY + titleFont.getHeight()
							+ valueFont.getHeight() * i, 0);
				}
			}
		}
	}


	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		
         	// Marks the item focused before delegating, so the next paint uses highlight colours.
         	focused=true;
         	
		
		return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
	}

	protected void traverseOut() {
	         focused=false;
		
	    super.traverseOut();
	}
	
	protected void hideNotify() {
		super.hideNotify();
	}
	
	/**
	 * Runs on every reshow, such as after returning from an edit screen. Skipping the first call
	 * avoids a refresh while the form is first displayed.
	 */
	protected void showNotify() {
		super.showNotify();
		if(!shownOnce){
			shownOnce=true;
		}else{
			screen.updateValue(this);
		}
		
	}


}
