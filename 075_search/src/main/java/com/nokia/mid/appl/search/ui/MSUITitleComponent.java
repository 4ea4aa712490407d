/*
 * A component model holding a title font and the words to strip from the title. copyFrom assumes
 * its source is also an MSUITitleComponent.
 */
package com.nokia.mid.appl.search.ui;

import javax.microedition.lcdui.Font;

public class MSUITitleComponent extends MSUIComponent {

    Font font = null;
    String removeFromPaint = null;
    
	public MSUITitleComponent() {
		super(113);
	}

	/**
	 * Null is ignored, so a copy from a source without a font keeps the current font.
	 */
	public void setFont(Font f) {
	    if (f != null) {
	        font = f;
	    }
	}
	
	public Font getFont() {
	    return font;
	}
	
	public void setRemoveFromPaint(String text){
		removeFromPaint = text;
	}
	
	public String getRemoveThis() {
		return removeFromPaint;
	}
	
	public void copyFrom(MSUIComponent b) {
		super.copyFrom(b);
		setFont(((MSUITitleComponent) b).getFont());
		setRemoveFromPaint(((MSUITitleComponent) b).getRemoveThis());
	}

}
