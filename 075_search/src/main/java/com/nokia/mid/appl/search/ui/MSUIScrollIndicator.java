/*
 * A title strip item that draws one or two lines of text between optional left and right arrow
 * images. Setters clear textsValid. The next size query or paint then runs updateTexts, which
 * strips the words in removeFromPaint from the title and wraps it to at most two lines in the
 * width the visible arrows leave. Colours come from the attached MSUIComponent if one is given,
 * otherwise from foregroundColor or the display's foreground colour. Traversal and showNotify go
 * to the CustomItemListener, and the item reports itself as not focusable.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MSUIScrollIndicator extends BaseCustomItem {
	public static String SYSTEM_RESULTS_INFO="SYSTEM_RESULTS_INFO";
	public static String SYSTEM_RESULT_INFO="SYSTEM_RESULT_INFO";
	
	Displayable displayable = null;
	Image leftArrow = null;
	Image rightArrow = null;
	boolean hideLeftArrow = false;
	boolean hideRightArrow = false;
	/**
	 * Gap in pixels between each visible arrow and the text. It counts both in the wrap width and
	 * in the text's x offset.
	 */
	private static int arrowSpacing = 2;
	CustomItemListener customItemListener;
	String title = "";
	String secondLine;
	MSUIComponent component2 = null;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	
	
	/**
	 * Space-separated words to strip from the title before wrapping. Null or empty means nothing
	 * is removed.
	 */
	String removeFromPaint = null;
	
	private boolean drawTitleToCenter; 
	
	// -69 marks an unset colour
	private int foregroundColor=-69;
	
	/**
	 * False means title and secondLine must be re-wrapped before the next measure or paint. Every
	 * setter that affects layout clears it.
	 */
	boolean textsValid;
	
	public MSUIScrollIndicator(Displayable d, String title, MSUIComponent settings) {
	    this(d, title, settings, false);
	}
	
	
	/**
	 * The settings component is kept as component2 for colours. The arrows load before the title
	 * is set, so updateTexts can count their widths.
	 */
	public MSUIScrollIndicator(Displayable d, String title, MSUIComponent settings, boolean isDrawTitleToCenter) {
		super("",settings);
		displayable = d;
		drawTitleToCenter = isDrawTitleToCenter;
		if (settings!=null){ 
			component2=settings;
		}
		loadArrowImages();
		if (title != null) this.title = title;
	}

	public void setHideLeftArrow(boolean hideLeftArrow) {
		this.hideLeftArrow = hideLeftArrow;
		textsValid=false;
		invalidate();
	}
	
	public void setHideRightArrow(boolean hideRightArrow) {
		this.hideRightArrow = hideRightArrow;
		textsValid=false;
		invalidate();
	}
	
	public void setDrawTitleToCenter(boolean isDrawTitleToCenter) {
	    this.drawTitleToCenter = isDrawTitleToCenter;
	}
	
	public boolean isDrawTitleToCenter() {
	    return drawTitleToCenter;
	}
	
	public void setCustomItemListener(CustomItemListener c){
		customItemListener=c;
	}
	
	
	
	public void setFont(Font f) {
	    if (f != null) {
	        font = f;
	        textsValid = false;
	        invalidate();
	    }
	}
	
	/**
	 * Unlike the other setters, this does not call invalidate, so the new height is only picked up
	 * when the framework next asks for size or paint.
	 */
	public void setTitle(String title) {
	    this.title = title;
	    textsValid = false;
	}
	
	public void setRemoveFromPaint(String text){
		removeFromPaint=text;
		textsValid=false;
		invalidate();
	}
	
	/**
	 * Strips each removeFromPaint word from the title, then wraps the trimmed title to at most two
	 * lines. title is overwritten with the first line and secondLine gets the second, or null.
	 */
	public void updateTexts() {
	    if (title != null && title != "" && removeFromPaint != null && removeFromPaint != "") {
	        String[] removePieces = TextWrapUtil.getPieces(removeFromPaint, ' ');
	        for (int i = 0; i < removePieces.length; i++) {
	            title = TextWrapUtil.removeText(title, removePieces[i], true);
	        }
	    }
	    
		// Only arrows that loaded and are not hidden take width. With both arrows 9 px wide and
		// spacing 2, arrowWidth is 22, so on a 176 px wide displayable the text wraps in 154 px.
		int arrowWidth = 0;
		if (leftArrow != null && !hideLeftArrow) arrowWidth += leftArrow.getWidth() + arrowSpacing;
		if (rightArrow != null && !hideRightArrow) arrowWidth += rightArrow.getWidth() + arrowSpacing;
		int availableWidth = displayable.getWidth() - arrowWidth;
		title=title.trim();
		Vector lines = TextWrapUtil.wrap(title, font, availableWidth, 2, true);
		
		title = lines.elementAt(0).toString();
		// secondLine being non-null is what makes getPrefContentHeight report two font heights
		// instead of one.
		secondLine = (lines.size() > 1 ? lines.elementAt(1).toString() : null); 
	
		textsValid=true;
	}
	
	private void loadArrowImages() {
		try { leftArrow = Image.createImage("/arrow_left_9x13.png"); }
		catch (Exception e) {e.printStackTrace();}
		try { rightArrow = Image.createImage("/arrow_right_9x13.png"); }
		catch (Exception e) {e.printStackTrace();}		
	}

	/**
	 * Minimum and preferred sizes are the same: full displayable width and one or two text lines
	 * high.
	 */
	protected int getMinContentWidth() {
		
	      return getPrefContentWidth(0);
	}

	protected int getMinContentHeight() {
	      return getPrefContentHeight(0);
	}
	
	protected int getPrefContentWidth(int width) {
		return displayable.getWidth();
	}
	
	protected int getPrefContentHeight(int height) {
	    // Laziness here means height always reflects the current wrap, even before the first
	    // paint.
	    if (!textsValid) updateTexts();
	    int textHeight = font.getHeight();
		if (secondLine!=null){
			return 2*textHeight;
		} else {
			return textHeight;
		}
	}
	
	protected void paint(Graphics g, int w, int h) {
		// Fallback colour for text and arrows when neither component2 nor foregroundColor supplies
		// one.
		int borderColor = SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND);
		int textX = 0;
		int textAnchor = Graphics.TOP|Graphics.LEFT;
		
		if(!textsValid) updateTexts();;
		
		// With a settings component, its background (when set) fills the whole item and its colour
		// replaces the display default. foregroundColor is only consulted when there is no
		// component.
		if (component2!=null){
			if(component2.getColor()!=-69){
				borderColor=component2.getColor();
			}
			if(component2.getBackGroundColor()!=-69){
				g.setColor(component2.getBackGroundColor());
				g.fillRect(0, 0, w, h);
			}
			g.setColor(borderColor);
		} else {
	      g.setColor( (foregroundColor!=-69) ? 
	    		  foregroundColor : borderColor );
	      
		}
		
		if (leftArrow != null && !hideLeftArrow) {
		    // Centres the arrow against the first text line. For example, a 15 px font and a 13 px
		    // arrow give arrowY = 1. A taller arrow gives a negative offset.
		    int arrowY = (font.getHeight() - leftArrow.getHeight()) / 2;
			g.drawImage(leftArrow, 0, arrowY, Graphics.TOP|Graphics.LEFT);
			textX = leftArrow.getWidth() + arrowSpacing; 
		}
		

		// alignment 2 is centered
		if (drawTitleToCenter || getAlignment() == 2) {
		    // Centred text anchors at the middle of the displayable, ignoring arrow offsets.
		    textX = displayable.getWidth() / 2;
		    textAnchor = Graphics.TOP| Graphics.HCENTER;
		} else {		    
		    // Left-to-right keeps textX just right of the left arrow, or at 0. Right-to-left
		    // anchors the text's right edge just left of the right arrow's slot.
		    if (Phone.isAlignmentLeftToRight()) {
		    } else {
		        textX = (displayable.getWidth() - (rightArrow != null ? rightArrow.getWidth() + arrowSpacing : 0));
		        textAnchor = Graphics.TOP| Graphics.RIGHT;
		    }
		}
		
		if (title != null) {
			g.setFont(font);
			// Both lines are drawn 2 px above their nominal row top. The second line starts one
			// font height below the first.
			g.drawString(title, textX, 0-2,  textAnchor);
		}
		
		if (secondLine != null) {
		    g.setFont(font);
		    g.drawString(secondLine, textX, font.getHeight()-2,  textAnchor);
		}

		if (rightArrow != null && !hideRightArrow) {
		    int arrowY = (font.getHeight() - rightArrow.getHeight()) / 2;
			// The right arrow's right edge sits at the displayable width minus the scrollbar
			// width.
			g.drawImage(rightArrow, displayable.getWidth() - getScrollbarWidth(), arrowY, Graphics.TOP|Graphics.RIGHT);
		}
	}


	/**
	 * Every traversal direction is handed to the listener and true is returned. The framework
	 * therefore always treats the traversal as handled internally.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight,
			int[] visRect_inout) {
		customItemListener.keyPressEvent(dir,this);
		return true;		
	}

	protected void traverseOut() {
		
		super.traverseOut();
	}
	
	protected void showNotify() {
		customItemListener.keyPressEvent(6,this);
	}

	/**
	 * Any key press leaves the item through traverseOut.
	 */
	protected void keyPressed(int keycode) {
	    
	    traverseOut();
	}
	
	
	public void renderItem(Graphics g, int width, int height) {
		paint(g, width, height);
	}

	public boolean isFocusableItem() {
		return false;
	}
	public int getForegroundColor() {
		return foregroundColor;
	}

	/**
	 * Stores the colour but does not invalidate. It takes effect at the next repaint, and only
	 * when no settings component is attached.
	 */
	public void setForegroundColor(int foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

}
