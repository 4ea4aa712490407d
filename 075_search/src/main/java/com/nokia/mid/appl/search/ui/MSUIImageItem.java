/*
 * Presents one image as a form item with a 4-pixel pad around it, placed horizontally by an
 * alignment code and backed by a highlight fill while focused. setImage stores the image, or the
 * shared placeholder when given null, records which of the two it holds, and reapplies the
 * alignment. Left and right traversal and key presses are passed to the CustomItemListener with
 * this item as the source.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.ImageChain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image insertion to CustomItem
 */
public class MSUIImageItem extends BaseCustomItem{
	
	Image image = null;
	MSUIComponent myComponent;
	CustomItemListener listener;
	/**
	 * Left x of the drawn image; setAlignment recomputes it.
	 */
	int imageX = 2;
	int itemWidth = 0;
	boolean highlighted = false;
	
	/**
	 * Constructor
	 */
	public MSUIImageItem(String label, Image image, Displayable currentDisplayable, MSUIComponent component)
	{
		super(label, component);
		this.image = image;
		// Width is read once here, so right and centre positions follow the width at construction
		// time.
		this.itemWidth = currentDisplayable.getWidth();
	}
	
	public void setMyComponent(MSUIComponent component)
	{
		myComponent = component;
	}
	
	/**
	 * set CustomItemListener listener
	 * @param listener
	 */
	public void setCustomItemListener(CustomItemListener listener)
	{
		this.listener = listener;
	}
	
	public void setHideLeftArrow(boolean b)
	{
		invalidate();
	}

	public void setHideRightArrow(boolean b)
	{
		invalidate();
	}

	/**
	 * Get actual image
	 * @return Actual image
	 */
	public Image getImage()
	{
		return image;
	}
	
	protected int getMinContentWidth() {
		return getPrefContentWidth(0);
	}

	protected int getMinContentHeight() {
		return getPrefContentHeight(0);
	}

	protected int getPrefContentWidth(int width) {
		
		// Adds 4 to leave room for the highlight fill; a 40x30 image asks for 44 by 34, and no
		// image collapses the item to 0.
		if(image != null)
			return image.getWidth()+4;
		else
			return 0;
	}

	protected int getPrefContentHeight(int height) {
		if (image != null)
			return image.getHeight()+4;
		else
			return 0;
	}
	
	 private boolean imageSet = false;

     /**
     * returns true if the image has been successfully set for the MSUIImageItem
     */
	 
    public boolean isImageSet() 
    {
        return imageSet;
    }
	
	 
	 
	/**
	 * Paint the item
	 * @param g Graphics object
	 * @param w Width
	 * @param h Height
	 */
	protected void paint(Graphics g, int w, int h) 
	{
		if (image != null)
		{
			if (highlighted)
			{
				int highlightColor = ((MSUIImage)getMSUIComponent()).getHightlightColor();
				// -1 means the component set no highlight color, so the display's
				// highlighted-border color is used.
				if(highlightColor != -1){
					g.setColor(highlightColor);
				}else{
					g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BORDER));
				}
				g.fillRect(imageX - 4, 0, w + 1, h + 2);
			}
			g.drawImage(image, imageX,3 , 0);
		}
	}

	/**
	 * Handles traverse events
	 * @param direction int
     * @param viewportWidth 
     * @param viewportHeight 
     * @param visRect_inout  
     * @return Return boolean traverse handled state
	 */
	protected boolean traverse(int direction, int viewportWidth,
            int viewportHeight, int[] visRect_inout) {
            
			// The first traverse into the item only turns on the highlight and consumes the event;
			// later calls forward left and right to the listener.
			if (!highlighted)
			{
				highlighted = true;
				return true;
			}
      
			if(listener == null)
			{
				return false;
			}
			switch (direction)
			{
				case Canvas.RIGHT:
					listener.keyPressEvent(direction, this);
					return true;
				case Canvas.LEFT:
					listener.keyPressEvent(direction, this);
					return true;
				// Returning false for other directions lets focus leave the item.
				default:
					return false;
			}
	}
	
    protected void traverseOut() {
    	highlighted = false;
    }
	
	/**
	 * Handle key pressed events
	 * @param keyCode Key code
	 */
	protected void keyPressed(int keyCode) 
	{
		int gameAction = getGameAction(keyCode);
		if (listener != null)
		switch (gameAction)
		{
			case Canvas.LEFT:
				listener.keyPressEvent(gameAction, this);
				break;
			case Canvas.RIGHT:
				listener.keyPressEvent(gameAction, this);
				break;
		}
		repaint();
	}
	
	public void setImage(Image img, boolean scale)
	{
    	// imageSet stays false for the placeholder, so isImageSet tells a real image from the
    	// placeholder.
    	if(img != null )
    	{
    		imageSet = true;
    		image = img;
    	}
    	else
    	{
    		imageSet = false;
    		image = ImageChain.getPlaceHolderImage();
    	}
		// Alignment is recomputed for the placeholder as well as for a real image.
		setAlignment(alignment);
		// scale only decides whether to repaint now.
		if(scale)
		{
			repaint();
		}
	}

	public void renderItem(Graphics g, int x, int y) {
		// x and y are passed as paint's width and height.
		paint(g, x, y);
	}
	
	/**
	 * Code 1 right-aligns and code 2 centres; with itemWidth 240 and a 50-pixel image, imageX
	 * becomes 188 or 95. Other codes keep imageX unchanged.
	 */
	public void setAlignment(int alig) {
		this.alignment = alig;
		switch (alignment)
		{
				case 0:
					imageX = 2;
						
						break;
					case 1:
						if(getImage() != null)
						{
							imageX = itemWidth - getImage().getWidth() - 2;
						}
						else
						{
							imageX = 2;
						}
						break;
					case 2:
						if(getImage() != null)
						{
							imageX = (itemWidth - getImage().getWidth())/2;
						}
						else
						{
							imageX = 2;
						}
						break;
		}
		
	}
}
