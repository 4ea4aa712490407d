/*
 * Base node of a tree of UI components that lay themselves out inside their parent's size. Each
 * node keeps its children in a Vector ordered by zOrder, and a layout name plus a focus mode
 * (focusedLayout) decide which children paint and which count toward height. updatePos turns
 * percentage positions into pixel offsets and pushes the parent size down the tree.
 * countPrefHeight measures height from horizontally overlapping children and stores it through
 * setSize. doAction offers a soft key to the children until one handles it, and painting and
 * repositioning synchronize on the node.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.util.ImageFetcher;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MSUIComponent {
	protected int type;
	private String layout;
	private String defaultLayout;
	
	/**
	 * Focus modes: a child is painted and measured when its mode equals its parent's focusedLayout
	 * or is PAINT_ALLWAYS.
	 */
	public static final int PAINT_FOCUSED = 0x1;
	public static final int PAINT_UNFOCUSED = 0x0;
	public static final int PAINT_ALLWAYS = 0x2;
	/**
	 * Type codes returned by getType; paint, cph and countPrefHeight test for MSUI_LAYOUT.
	 */
	public static final int MSUI_IMAGE = 101;
	public static final int MSUI_INPUTBOX = 102;
	public static final int MSUI_TEXTBOX = 103;
	public static final int MSUI_LINK = 104;
	public static final int MSUI_RESULT_IMAGE = 105;
	public static final int MSUI_SELECTION_LIST= 106;
	public static final int MSUI_SELECTION_ITEM = 107;
	// Generic page item
	public static final int MSUI_GENERIC_ITEM = 108;
	public static final int MSUI_LAYOUT	= 109;
	public static final int MSUI_CALL = 110;
	public static final int MSUI_CONTACT = 111;
	public static final int MSUI_BUTTON = 112;
	public static final int MSUI_TITLE = 113;
	public static final int MSUI_SVG_IMAGE = 114;
	
	/**
	 * Sentinel for an unset colour; paint skips the background fill while backGroundColor holds
	 * it.
	 */
	public static final int NO_COLOR_DEFINED = -69;
	
	protected Vector children = new Vector(1);
	/**
	 * Only addChild increments this; paint, updatePos and doAction loop up to it, while other
	 * methods use children.size().
	 */
	protected int childCount;
	protected int backGroundColor;
	protected int color = NO_COLOR_DEFINED;
	protected int highlightTextColor = NO_COLOR_DEFINED;
	protected int textColor = NO_COLOR_DEFINED;
	/**
	 * Read by updatePos as percentages of the parent size; setPosition and setAbsolutSize both
	 * write them.
	 */
	protected double posX;
	protected double posY;
	/**
	 * Pixel offsets derived by updatePos; relativeX feeds the overlap test in the height passes.
	 */
	protected double relativeX;
	protected double relativeY;
	protected int width = 0;
	protected int height = 0;
	protected int parentWidth;
	protected int parentHeight;
	protected String resultRef;
	protected String resultRefValue;
	
	protected int focusedLayout;
	protected int zOrder;
	protected boolean focusable;
	protected boolean autoScale;
	String localizedtextTag = null;
	
	public static final int ALIGNMENT_LEFT = 0;
	public static final int ALIGNMENT_RIGHT = 1;
	public static final int ALIGNMENT_CENTER = 2;
	
	private int alignment = ALIGNMENT_LEFT;
	private Image viewBackgroundImage = null;
	private int scrollbarColor = NO_COLOR_DEFINED;
	
	private String layoutBackgroundImage = null;
	private String unfocusedLayoutBackgroundImage = null;
	private String scrollbarImage = null;
	private String pageTitle = null;
	private MSUIComponent titleComponent = null;
	private MSUIComponent nextPageLink = null;
	private MSUIComponent previousPageLink = null;
	/**
	 * Stays -1 until cph assigns the child's running vertical offset.
	 */
	int pixelY = -1;
	
	/**
	 * Bit flags that setParentSize adds together and hands to updateContent.
	 */
	public static final int WIDTH_CHANGED = 0x1;
	public static final int HEIGHT_CHANGED = 0x2;

	public MSUIComponent(int type) {
		childCount = 0;
		this.type = type;
		backGroundColor = NO_COLOR_DEFINED;
		children = new Vector();
		parentHeight = 0;
		parentWidth = 0;
		resultRef = "";
		relativeX = 0;
		relativeY = 0;
		focusable = true;
		autoScale = false;
		zOrder = 0;
		focusedLayout = PAINT_ALLWAYS;
		posX = 0;
		posY = 0;
		layout = "ds";
		defaultLayout = layout;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setFocusable(boolean value) {
		focusable = value;	
	}

	public void setZOrder(int value) {
		zOrder = value;
	}
	
	/**
	 * Each child's setAutoScale loops over its own children, so the value reaches the whole
	 * subtree.
	 */
	public void setAutoScale(boolean value) {
		autoScale = value;
		int count = getChildrenCount();
		for (int i = 0; i < count; i++) {
			getChildrenAt(i).setAutoScale(value);
		}
	}

	public boolean isAutoScale() {
		return autoScale;
	}
	
	public int getZOrder() {
		return zOrder;
	}

	public void setBackGroundColor(int color) {
		backGroundColor = color;
	}
	
	public int getBackGroundColor() {
		return backGroundColor;
	}
	
	public void setLocalizedtext_tag(String value) {
		localizedtextTag = value;
	}

	public String getLocalizedtext_tag() {
		return localizedtextTag;
	}
	
	public void setLayout(String value) {
		layout = value;
	}

	public String getLayout() {
		return layout;
	}
	
	public void setDefaultLayout(String value) {
		defaultLayout = value;
	}

	public String getDefaultLayout() {
		return defaultLayout;
	}
	

	public int getType() {
		return type;
	}
	public int getColor() {
			return color;
	}
	
	public void setResultRef(String name) {
		resultRef = name;
	}
	
	public String getResultRef() {
		return resultRef;
	}
	
	public void setResultRefValue(String value) {
		resultRefValue = value;
	}
	
	public String getResultRefValue() {
		return resultRefValue;
	}
	
	/**
	 * Stored as doubles; getPosX and getPosY truncate back to int.
	 */
	public void setPosition(int x, int y){
		posX = x;
		posY = y;
	}

	/**
	 * countPrefHeight also rewrites height, parentHeight and size as side effects.
	 */
	protected int prefHeight() {
		int height = 0;
		height = countPrefHeight();
		return height;
	}
	
	public void setFocusedLayout(int value) {
		focusedLayout = value;
	}
	
	public int getFocusedLayout() {
		return focusedLayout;
	}
	
	public void setColor(int aColor) {
		color = aColor;
	}
	
	/**
	 * Writes into the same position fields as setPosition, so updatePos treats w and h as
	 * percentages.
	 */
	public void setAbsolutSize(int w, int h) {
		posY = h;
		posX = w;
	}
	
	
	/**
	 * Example: going from 240x320 to 240x400 gives HEIGHT_CHANGED (2), and changing both gives 3;
	 * descendants are notified even when the result is 0.
	 */
	public void setParentSize(int pw,int ph) {
		int result = 0x0; 
		if(parentWidth != pw)
			result += WIDTH_CHANGED;
		parentWidth = pw;
		if(parentHeight != ph)
			result += HEIGHT_CHANGED;		
		parentHeight = ph;
		updateChildrenContent(result);
	}
	
	public int getChildrenCount() {
		int count = 0;
		if(children==null) return 0;
		count = children.size();
		return count;
	}
	
	public MSUIComponent getChildrenAt(int index) {
		return (MSUIComponent) children.elementAt(index);
	}
	/**
	 * Keeps children sorted by ascending zOrder: the new child goes before the first child with a
	 * strictly larger zOrder. Example: zOrders [0,2,5] plus a new 2 give [0,2,2,5].
	 */
	public void addChild(MSUIComponent component) {
		int count = getChildrenCount();
		int compzOrder = component.getZOrder();
		
		for(int i = 0;i < count;i++){
			int zOrder = getChildrenAt(i).getZOrder();
			if(compzOrder < zOrder){
				insertChildAtIndex(component, i);
				childCount++;
				return;
			}
		}
		children.addElement(component);
		childCount++;
	}
	public void insertChildAtIndex(MSUIComponent component,int index){
		children.insertElementAt(component, index);
	}
	/**
	 * Fills a rounded background of parentWidth by getHeight, then paints the matching children
	 * from last to first, so lower zOrders are drawn on top. The first MSUI_LAYOUT child painted
	 * ends the loop, and the caller's colour is restored afterwards.
	 */
	public void paint(Graphics g) {
		
		int oldColor = g.getColor();
		synchronized (this) {
			if (backGroundColor != NO_COLOR_DEFINED) {
				g.setColor(backGroundColor);
				g.fillRoundRect(0,0,parentWidth,getHeight(),5,5);
			}
			for (int i = childCount-1; i >=0; i--) {
				MSUIComponent component = (MSUIComponent) children
						.elementAt(i);
				// A child is drawn only when its layout name equals this node's and its focus mode
				// matches or is PAINT_ALLWAYS.
				if(layout.equals(component.getLayout())){
					if(focusedLayout == component.getFocusedLayout() || PAINT_ALLWAYS == component.getFocusedLayout())
					{
						 component.paint(g);
						 if(component.getType() == MSUIComponent.MSUI_LAYOUT)
							break;
					}
				}
			}			
		}		
		g.setColor(oldColor);
	}

	/**
	 * Uses the same child selection as paint(Graphics), but MSUIImage children get the ranged
	 * paint; there is no background fill or colour restore.
	 */
	public void paint(int startPos,int height,boolean forceUpdate, Graphics g) {	
		synchronized (this) {
			for (int i = childCount-1; i >=0; i--) {
				MSUIComponent component = (MSUIComponent) children
						.elementAt(i);
				if(layout.equals(component.getLayout())){
					if(focusedLayout == component.getFocusedLayout() || PAINT_ALLWAYS == component.getFocusedLayout() )
					{
						 if(component instanceof MSUIImage)
						 {
							 ((MSUIImage)component).paint(startPos, height, forceUpdate, g);
						 }else
						 {
							 component.paint(g);
						 }
						 if(component.getType() == MSUIComponent.MSUI_LAYOUT)
							break;
					}
				}
			}			
		}		
	}

	public void setSize(int pw,int ph) {
		width = pw;
		height = ph;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public int getParentWidth() {
		return parentWidth;
	}
	
	public int getParentHeight() {
		return parentHeight;
	}
	
	
	public int getPosX() {
		return (int) posX;
	}

	public int getPosY() {
		return (int) posY;
	}
	
	
	/**
	 * Example: posX 50 with parentWidth 240 gives relX 0.5 and relativeX 120; posX 150 clamps to
	 * 240 and negative values to 0. Every child then gets this node's parent size and repositions
	 * itself recursively.
	 */
	public void updatePos() {
		synchronized (this) {
			double relX = (posX / 100);
			double relY = (posY / 100);
			if (relX > 1)
				relX = 1;
			if (relX < 0)
				relX = 0;
			if (relY > 1)
				relY = 1;
			if (relY < 0)
				relY = 0;
			relativeX = (int) (parentWidth * relX);
			relativeY = (int) (parentHeight * relY);

			for (int i = 0; i < childCount; i++) {
				MSUIComponent component = getChildrenAt(i);
				component.setParentSize(parentWidth,parentHeight);
				component.updatePos();
			}
		}
	}
	/**
	 * Scans direct children from last to first and returns the ref value of the last one with the
	 * given type, cast to MSUIText; returns null when none matches.
	 */
	public static String getRefValue(MSUIComponent comp,int component)
	{
		int cnt = comp.getChildrenCount();
		MSUIComponent component1;
		for(int i = cnt -1;i > -1;i--)
		{
			component1 = comp.getChildrenAt(i);
			if(component1.getType() == component)
				return((MSUIText)component1).getResultRefValue();
		}
    	return null;
	}

	/**
	 * Children are tried in zOrder order and the first true ends the search; a node with no
	 * children returns false.
	 */
	public boolean doAction(Controller controller,int softKey) {
		for (int i = 0; i < childCount; i++) {
			MSUIComponent component = getChildrenAt(i);
			boolean retVal = false;
			retVal = component.doAction(controller,softKey);
			if ( retVal == true) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Stacks children top to bottom: each child's pixelY is set to the running total before its
	 * prefHeight is added. MSUI_LAYOUT children are flattened into their own children. Example:
	 * heights 20 and 30 give pixelY 0 and 20 and return 50.
	 */
	public int cph() {
		int prefH = 0;
		int i, j;
		int numChildren = getChildrenCount();
		int result = prefH;
		for (i = 0; i < numChildren; i++) {
			if(getChildrenAt(i).getType() == MSUIComponent.MSUI_LAYOUT)
			{
				MSUIComponent component1 = getChildrenAt(i);
				int num = component1.getChildrenCount();
				for(j = 0;j < num;j++)
				{
					MSUIComponent component = component1.getChildrenAt(j);
					component.setPixelY(result);
					result += component1.getChildrenAt(j).prefHeight();
				}
			}
			else
			{
				MSUIComponent component = getChildrenAt(i);
				component.setPixelY(result);
				result += getChildrenAt(i).prefHeight();
			}
		}
		return result;
	}
	
	/**
	 * True when the starts are equal, when the second starts inside the first (end included), or
	 * when the first starts strictly inside the second. Example: (0,100,100,50) is true because
	 * 100 <= 100, while (100,50,0,100) is false.
	 */
	private static boolean rangesOverlap (int start1, int length1, int start2, int length2) {
		if ( (start1 == start2) || ( (start2 > start1) && (start2 <= (start1+length1))) || ( (start1 > start2) && (start1 < (start2+length2))) ) {
			return true;
		}
		return false;
	}

	
	/**
	 * For each child visible in this focus mode, its prefHeight is added to those of every other
	 * visible child whose horizontal range overlaps; the largest sum becomes the height. Example:
	 * A at x 0 (width 100, height 20) and B at x 50 (height 30) both give 50. prefHeight recurses
	 * into the children, so every level is measured again.
	 */
	public int countPrefHeight() {
		//Check overlapping children and get maximum pref height of any of them
		int numchildren;
		int i,j;
		int underpace = 0;
		if(isAutoScale())
			cph();
		
		numchildren = getChildrenCount();
		
		//Collect all pref height for current objects,
		//and calculate space under most down child
		int[] prefArr;
		prefArr = new int[numchildren];
		for(i = 0;i < prefArr.length;i++)
			prefArr[i] = 0;
		for (i = 0 ; i < numchildren; i++){
			MSUIComponent component = getChildrenAt(i);
			MSUIComponent comp;
			if ( (component.getFocusedLayout() == focusedLayout ) ||  (component.getFocusedLayout() == PAINT_ALLWAYS))
			{
				//Add down all overlapping childrens pref height
				underpace = component.prefHeight();
				for ( j = 0 ; j  < numchildren ; j++){
					comp = getChildrenAt(j);
					if ( (comp.getFocusedLayout() == focusedLayout ) ||  (comp.getFocusedLayout() == PAINT_ALLWAYS)){
						// Children with equal hash codes are treated as the same component and
						// skipped.
						if ( component.hashCode() != comp.hashCode()){
							if ( rangesOverlap((int)component.relativeX, component.getWidth(), (int)comp.relativeX, (component.getWidth())) ) {
								underpace  += comp.prefHeight();
							}
						}
					}
				}
				prefArr[i] = underpace;
			}else
				prefArr[i] = 0;
		}
		underpace = 0;
		for(i=0;i < prefArr.length;i++){
			if(underpace < prefArr[i])
				underpace=prefArr[i];
		}
		// A non-autoscaled MSUI_LAYOUT that already has a nonzero height takes parentHeight;
		// otherwise it takes the measured maximum. parentHeight only grows here.
		height = ((type == MSUIComponent.MSUI_LAYOUT) && !isAutoScale() && (height!=0))?parentHeight:(underpace);
		if(parentHeight < height)
			parentHeight = height;
		int old_h = height;
		if (isAutoScale() == false)
		{
			// The second pass measures the children of the other focus modes, and old_h is
			// restored if larger, so the final height is the maximum of both passes.
			countHForFocusedLayout(true);
		}
		if(old_h > height)
			height = old_h;
		this.setSize(getParentWidth(), height);
		return height;
	}
	
	/**
	 * Mirrors countPrefHeight but counts children whose focus mode differs from this node's (plus
	 * PAINT_ALLWAYS), then stores and returns the height.
	 */
	public int countHForFocusedLayout(boolean onlyForMe) {
		//Check overlapping children and get maximum pref height of any of them
		int numchildren;
		int i,j;
		int underpace = 0;
		if(isAutoScale())
			cph();
		
		numchildren = getChildrenCount();
		
		//Collect all pref height for current objects,
		//and calculate space under most down child
		int[] prefArr;
		prefArr = new int[numchildren];
		for(i = 0;i < prefArr.length;i++)
			prefArr[i] = 0;
		for (i = 0 ; i < numchildren; i++){
			MSUIComponent component = getChildrenAt(i);
			MSUIComponent comp;
			if ( (component.getFocusedLayout() != focusedLayout ) ||  (component.getFocusedLayout() == PAINT_ALLWAYS))
			{
				//Add down all overlapping childrens pref height
				underpace = component.prefHeight();
				for ( j = 0 ; j  < numchildren ; j++){
					comp = getChildrenAt(j);
					if ( (comp.getFocusedLayout() != focusedLayout ) ||  (comp.getFocusedLayout() == PAINT_ALLWAYS)){
						if ( component.hashCode() != comp.hashCode()){
							if ( rangesOverlap((int)component.relativeX, component.getWidth(), (int)comp.relativeX, (component.getWidth())) ) {
								underpace  += comp.prefHeight();
							}
						}
					}
				}
				prefArr[i] = underpace;
			}else
				prefArr[i] = 0;
		}
		underpace = 0;
		for(i=0;i < prefArr.length;i++){
			if(underpace < prefArr[i])
				underpace=prefArr[i];
		}
		height = ((type == MSUIComponent.MSUI_LAYOUT) && !isAutoScale() && (height!=0))?parentHeight:(underpace);
		if(parentHeight < height)
			parentHeight = height;
		int old_h = height;
		if(old_h > height)
			height = old_h;
		this.setSize(getParentWidth(), height);
		return height;
	}

	/**
	 * Copies settings only: children, page links, title, scrollbar and view images are left as
	 * they are. setAutoScale also reaches this node's existing children, setParentSize notifies
	 * descendants, and positions are truncated to int.
	 */
	public void copyFrom(MSUIComponent sourceComponent) {
		setBackGroundColor(sourceComponent.getBackGroundColor());
		setColor(sourceComponent.getColor());
		setHighlightTextColor(sourceComponent.getHighlightTextColor());
		setDefaultLayout(sourceComponent.getDefaultLayout());
		setLayout(sourceComponent.getLayout());
		setLocalizedtext_tag(sourceComponent.getLocalizedtext_tag());
		setFocusedLayout(sourceComponent.getFocusedLayout());
		setZOrder(sourceComponent.getZOrder());
		setAutoScale(sourceComponent.isAutoScale());
		setFocusable(sourceComponent.isFocusable());
		setParentSize(sourceComponent.getParentWidth(), sourceComponent.getParentHeight());
		setSize(sourceComponent.getWidth(), sourceComponent.getHeight());
		setPosition(sourceComponent.getPosX(), sourceComponent.getPosY());
		setResultRef(sourceComponent.getResultRef());
		setResultRefValue(sourceComponent.getResultRefValue());
		setAlignment(sourceComponent.getAlignment());
		setLayoutBackgroundImage(sourceComponent.getLayoutBackgroundImage());
	}

	
	// by default don't handle update
	public void updateContent(int contentChanges) {
		
		
	}
	
	//spread updateContent to children
	private void updateChildrenContent(int contentChanges) {
		// Walks the whole subtree: each child gets updateContent, and then its own children are
		// visited recursively.
		int count = getChildrenCount();
		for (int i = 0; i < count; i++) {
			getChildrenAt(i).updateContent(contentChanges);
			// if component has child,deal with all child components
			if(getChildrenAt(i).getChildrenCount() > 0)
				getChildrenAt(i).updateChildrenContent(contentChanges);
		}		
	}

	public Image getViewBackgroundImage() {
		return viewBackgroundImage;
	}
	public void setViewBackgroundImage(Image viewBackgroundImage) {
		this.viewBackgroundImage = viewBackgroundImage;
	}
	
	public void setViewBackgroundImage(String imgSrc) {
		// Sources starting with "http" go through ImageFetcher, and others load with
		// Image.createImage. Any exception, including a null imgSrc, is printed and leaves the
		// previous image in place.
		try {
			if (imgSrc.startsWith("http"))
				viewBackgroundImage = ImageFetcher.fetchImage(imgSrc);
			else
				viewBackgroundImage = Image.createImage(imgSrc);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public int getScrollbarColor() {
		return scrollbarColor;
	}

	public void setScrollbarColor(int scrollbarColor) {
		this.scrollbarColor = scrollbarColor;
	}
	
	public int getAlignment() {
		return alignment;
	}
	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
	public String getLayoutBackgroundImage() {
		return layoutBackgroundImage;
	}

	public void setLayoutBackgroundImage(String layoutBackgroundImage) {
		this.layoutBackgroundImage = layoutBackgroundImage;
	}

	public String getUnfocusedLayoutBackgroundImage() {
		return unfocusedLayoutBackgroundImage;
	}

	public void setUnfocusedLayoutBackgroundImage(
			String unfocusedLayoutBackgroundImage) {
		this.unfocusedLayoutBackgroundImage = unfocusedLayoutBackgroundImage;
	}

	public String getScrollbarImage() {
		return scrollbarImage;
	}
	public void setScrollbarImage(String scrollbackImage) {
		this.scrollbarImage = scrollbackImage;
	}
	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public MSUIComponent getTitleComponent() {
		return titleComponent;
	}

	public void setTitleComponent(MSUIComponent titleComponent) {
		this.titleComponent = titleComponent;
	}

	public void setNextPageLink(MSUIComponent nextPageLink)
	{
		this.nextPageLink = nextPageLink;
	}
	
	public MSUIComponent getNextPageLink()
	{
		return nextPageLink;
	}
	public MSUIComponent getPreviousPageLink() {
		return previousPageLink;
	}

	public void setPreviousPageLink(MSUIComponent previousPageLink) {
		this.previousPageLink = previousPageLink;
	}
	
	public void setPixelY(int posY) {
		pixelY = posY;
	}
	public int getPixelY() {
		return pixelY;
	}

	public int getHighlightTextColor() {
		return highlightTextColor;
	}

	public void setHighlightTextColor(int highlightTextColor) {
		this.highlightTextColor = highlightTextColor;
	}
	
}
