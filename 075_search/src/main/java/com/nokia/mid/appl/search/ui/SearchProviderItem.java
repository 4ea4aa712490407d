/*
 * Wraps an MSUIComponent as a list item that reports its size to the layout and paints the
 * component into the area it is given. Height is a percentage of the screen height, lowered to the
 * component's preferred height when that is smaller, and cached behind a dirty flag. Focus
 * changes, new content, new percentages and width changes set that flag. Moving focus onto or off
 * the item switches the component between layout 1 and layout 0, and gaining focus asks the
 * optional listener to refresh its items.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.plugins.Result;

import javax.microedition.lcdui.Graphics;

public class SearchProviderItem extends BaseCustomItem{
	private MSUIComponent component;
    protected int screenWidth;
    protected int screenHeight;
    protected int contentWidth;
    protected int contentHeight;
    protected double widthPercent = 100f;
    protected double heightPercent = 20f;    
    private boolean focused;
    private Result result = null;
    private MSUIImage contentImage;
    private CustomItemListener listener;
    int minContentHeight = 0;
    int prefContentHeight = 0;    
	private String pluginID=null;   
    private boolean layoutDirty = true;  
  
    /**
     * The item starts unfocused, so the component begins in layout 0 and is told the full screen
     * size before any layout query.
     */
    public SearchProviderItem( MSUIComponent aParent, int aWidth, int aHeight, String pluginID) {
        super("", aParent);        
        this.pluginID = pluginID;
        component = aParent;
        component.setFocusedLayout(0);
        component.setParentSize(aWidth, aHeight);    
        screenHeight = aHeight;
        screenWidth = aWidth;
        contentWidth = 0;
        contentHeight = 0;
        contentImage = new MSUIImage(1,100,100);
    }    
    public void setResult(Result result){
    	this.result=result;
    }
    public Result getResult(){
    	return result;
    }
    public void changeContent(MSUIComponent aParent){
    	if ( aParent != null ){
            component = aParent;            
            layoutDirty = true;
    	}        
    }
    /**
     * Sets customItemListener to the CustomItem
     * The listener is asked to refresh its items when this item gains focus
     * @param listener CustomItemListener
     */
    public void setCustomItemListener(CustomItemListener listener) {
		this.listener = listener;		
	}

    public int getScreenHeight(){
    	return screenHeight;
    }
   
    public int getScreenWidth(){
    	return screenWidth;
    }
    public String getPluginID(){
    	return pluginID;
    }
    public void setPluginID(String pluginID){
    	this.pluginID = pluginID;
    }
    /**
     * Recomputes only while layoutDirty is set; otherwise it returns the last contentHeight, which
     * sizeChanged may have replaced with the height actually granted. Example with the default 20
     * percent on a 300 pixel screen: contentHeight is 60, a preferred height of 40 lowers it to
     * 40, and a preferred height of 80 or 0 leaves it at 60.
     */
    protected int getMinContentHeight() {
    	if (layoutDirty){
    		minContentHeight = 0;
    		prefContentHeight = 0;
    		 
            contentHeight = (int)(screenHeight* (heightPercent/100));
            // A zero result falls back to the whole screen height, e.g. a 4 pixel screen at 20
            // percent truncates to 0 and yields 4.
            if (contentHeight == 0)
            	contentHeight = screenHeight;            
            if ( component != null ) {         

            	SearchProviderItem comp = (component.isAutoScale() && isFocused()) ? this : this;
            	prefContentHeight = component.countPrefHeight();
            	minContentHeight = prefContentHeight; 
            	if ( (minContentHeight < contentHeight && minContentHeight >0) 
            			|| (contentHeight == 0 && minContentHeight > 0 ) )
            		contentHeight = minContentHeight;
            
            }
    	}
    	layoutDirty = false;
        return contentHeight;
    }
    /**
     * Width is the percentage of the component's parent width, e.g. 240 pixels at 50 percent gives
     * 120.
     */
    protected int getMinContentWidth() {
    	contentWidth = (int)(component.getParentWidth()*( widthPercent/100));
    	return contentWidth;
    }
    protected int getPrefContentHeight(int width) {
       
        return getMinContentHeight();
       
       
    }
    protected int getPrefContentWidth(int height) {
    	contentWidth = (int)(component.getParentWidth()*( widthPercent/100));
    	return contentWidth;
    }

    /**
     * Sets size of the item in percents
     * @param widthPer, width in percents
     * @param heightPer, height in percents
     */
    public void setSizeInPercents(double widthPer, double heightPer) {
        widthPercent = widthPer;
        heightPercent = heightPer;
        layoutDirty = true;
    }
   
    /**
     * Passes the new size to the component and the image under the item's lock. Only a width
     * change marks the layout dirty, so with an unchanged width the granted height becomes the
     * cached result.
     */
    protected void sizeChanged(int width, int height) {
        synchronized(this) {
            component.setParentSize(width, height );
            component.updatePos();
            contentImage.setParentSize(width, height);
            if ( contentWidth != width )
            	layoutDirty = true;
            contentWidth = width;
            contentHeight = height;
        }
    }

    protected void paint(Graphics g, int w, int h) {     
        component.paint(w, h, focused, g);
    }
    public void refresh(){
    	repaint();
    }
    /**
     * Gaining focus switches the component to layout 1 and marks the height dirty, so the next
     * height query measures the focused layout.
     */
    protected boolean traverse(int dir, int viewportWidth,int viewportHeight, int[] visRect_inout ) {
        focused = true;
        layoutDirty = true;

        component.setFocusedLayout(1);
        if (listener!=null){
			listener.refreshItems(true);
		}
        return super.traverse(dir, viewportWidth, viewportHeight, visRect_inout);
    }
    protected void traverseOut() {     
        super.traverseOut();
        focused = false;
        layoutDirty = true;
        
        component.setFocusedLayout(0);
    }
    public boolean isFocused(){
    	return focused;
    }
    /**
     * Calls sizeChanged only when the requested area differs from the size the component already
     * holds, then paints with the current focus state.
     */
    public void renderItem( Graphics g, int width, int height ) {
        
        if ( component.getParentWidth() != width || component.getParentHeight() != height ) {            
            sizeChanged( width, height );
        }
       
        component.paint(width, height, focused, g);        
    }
        
    public int getWidth() {
       return component.getParentWidth();
    }
    public int getHeight() {        
        return getMinContentHeight();
    }
}
