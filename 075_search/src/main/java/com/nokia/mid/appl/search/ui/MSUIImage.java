package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.c2a.C2AHandler;
import com.nokia.mid.appl.search.cm.ImageChain;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.util.ImageScaleCounter;
import com.nokia.mid.appl.search.util.Thumb;
import com.nokia.mid.appl.search.util.UiTexts;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image inside a parent area. It falls back to the placeholder from ImageChain for size
 * and drawing while no image is set. Scaling is done once, on the first paint after needsScaling
 * is set.
 */
public class MSUIImage extends MSUIComponent
{

	protected Image image;
	protected byte[] imageBytes;
	protected int scaleMode = 0;
	protected int scaleX = 0;
	protected int scaleY = 0; 
	
	/**
	 * Transparency
	 */
	protected int transparentColor = 0xFFFFFFBB; //transparent color
	private boolean transparent = false; //is Transparent?
	
	boolean needsScaling = true;   //Flag for scaling the image to screen size
	
	int yOffset = 0;               //y-offset for vertical alignment
		
	String imageUrl = "";
		
	protected int highlightColor = -1;
		
	/**
	 * Constructor
	 */
	
	public MSUIImage()
	{	
		super(101);
	}
	
	public MSUIImage(int e) {
		super(e);
		resetScale();
	}
	
	
	 /**
     * gets highlight color
     * @return Highlight image color
     */
    public int getHightlightColor() {
    	return highlightColor;
	}
	/**
	 * sets highlight color 
	 * @param color
	 */
	
	public void setHighlightcolor(int color)
	{
		highlightColor = color;
	}
	 
	/**
     * Constructor
     * 
     * @param scaleMode Scale mode
     * @param scaleX Horizontal scale factor in percent
     * @param scaleY Vertical scale factor in percent
     */
	public MSUIImage(int scaleMode, int scaleX, int scaleY)
	{
		super(101);
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.scaleMode = scaleMode;
	}
	
	 /**
     * Sets the scale mode
     * 
     * @param v Scale mode
     */
	
	public void setScale(int v)
	{
		scaleMode = v;
	}

	/**
     * Gets the scale mode
     * 
     * @return Scale mode
     */
	
	public int getScale()
	{
		return scaleMode;
	}
	
	public int getScaleX(){
		return scaleX;
	}
	
	public int getScaleY(){
		return scaleY;
	}
	
	public void setScaleFactors(int scaleX, int scaleY)
	{
		// Always switches to scale mode 1. setImage(image, false) only reassigns the image, so the
		// rescale itself happens in the next paint(Graphics) because needsScaling is set.
		scaleMode = 1;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		needsScaling = true;
		setImage(image, false);
	}
	
	/**
     * Get the height of image
     * 
     * @return Height of image
     */
	
	public int getHeight()
	{
		if(image != null)
		{
			return image.getHeight();
		}
		else
		{
			// With no image, the size reported is the placeholder's, matching what paint draws.
			return ImageChain.getPlaceHolderImage().getHeight();
		}
	}
	

	public int getWidth()
	{
		if(image != null)
		{
			return image.getWidth();
		}
		else
		{
			return ImageChain.getPlaceHolderImage().getWidth();
		}
	}
	

	public String getImageUrl(){
		return imageUrl;
	}
	
	public void setImageUrl(String Url){
		imageUrl = Url;
	}
	
	
	/**
     * Get the image as bytes
     * 
     * @return Stored image in byte array
     */
	
	public byte[] getImageBytes()
	{
		return imageBytes;
	}
	
	 
	/**
	* set transparency of image
	 * @param transparent image trasnparency value 
	*/
	
	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
	}
	
	/**
	* get transparency of image
	* @return transparency image value
	*/
	
	public boolean isTransparent()
	{
		return this.transparent;
	}

	/*
	 * sets transparent color of image
	 */	
	public void setTransparentColor(int color)
	{
		this.transparentColor = color;
	}
	
	/*
	 * gets Transaparent color
	 */	
	public int getTransparentColor()
	{
		return this.transparentColor;
	}
	/**
     * Gets the actual image
     * 
     * @return Image
     */
	
	public Image getImage()
	{
		return image;
	}
	
	/**
     * Set the image
     * 
     * @param img Image object
     * @param scale Whether the image is scaled according to the scale mode
     */
	
	
	public void setImage(Image img, boolean scale)
	{
		// With scale true and a null img, the current image is kept. With scale true and a scale
		// mode other than 1, img is stored unscaled.
		Image tempImage = img;
		if(scale == false)
		{
			image = img;
		}
		else if(img != null) {
			image = img;
			if (scaleMode == 1)
			{
				if(scaleX == 0 && scaleY == 0 )
				{
					// Limit the image height to 60% of the screen height
					final double maxHeightRatio = 0.6;
					// Example: screen height 320 gives maxHeight 192.0. A 400x240 image gives
					// ratio 1.25 and is resized to 320x192. Shorter images are passed to
					// resizeImage at their own size.
					double maxHeight = maxHeightRatio * Phone.getScreenSize()[1];
					if (maxHeight > image.getHeight())
					{
						tempImage = resizeImage(image, image.getWidth(), image.getHeight());
					}
					else
					{
						double ratio = image.getHeight() / maxHeight;
						double newWidth = image.getWidth() / ratio;
						tempImage = resizeImage(image, (int) newWidth, (int) maxHeight);
					}
				}
				else
				{
					int[] screenSize = Phone.getScreenSize();
					// Percent of the screen, truncated by integer division: 240 px wide at scaleX
					// 50 gives 120.
					int maxScaleX = screenSize[0]*scaleX/100;
					int maxScaleY = screenSize[1]*scaleY/100;
					// If only one factor is zero, this returns before the assignment below,
					// leaving the unscaled img in image.
					if(scaleX == 0 || scaleY == 0)
					{
						return;
					}
					tempImage = scaleImage(image, maxScaleX, maxScaleY);
				}
				image = tempImage;
			}
		}
	}
		

	public void setImage(byte[] data)
	{
		// Decoding runs first, so if it throws, imageBytes keeps its previous contents. The copy
		// keeps later changes to the caller's array out of imageBytes.
		image =  Image.createImage(data,0,data.length);

		imageBytes = new byte[data.length];
		for(int i = data.length-1; i >= 0; i--)
			imageBytes[i] = data[i];
	}
	
	public void setImage(Image img)
	{
		image = img;
		
		// imageBytes is left untouched
		
	}
	
	
	
	public Image scaleImage(Image img, int screenWidth, int screenHeight)
	{
		if(img == null)
			return img;
		// Side effect: the sourceImage field keeps the last image passed in.
		sourceImage = img;

		
		// Only shrinks. An image smaller in both dimensions is returned as is. Every other case,
		// including when needsScaling is false, is fitted through ImageScaleCounter.
		if(needsScaling && sourceImage.getWidth()>screenWidth && sourceImage.getHeight()>screenHeight)
		{
			//Picture is larger than screen => scale down//
			
			int scaledImage[] = null;         //Dimensions of the scaled image
			
			int origWidth = sourceImage.getWidth();
			int origHeight = sourceImage.getHeight();
			
			scaledImage = ImageScaleCounter.getInstance().scaleImage(origWidth, origHeight, screenWidth, screenHeight);
			return resizeImage(sourceImage, scaledImage[0], scaledImage[1]);
			
		}
		else if(sourceImage.getWidth()<screenWidth && sourceImage.getHeight()<screenHeight)
		{
			//Picture is smaller than the screen => no scaling done
			return sourceImage;
		}
		else
		{
			int scaledImage[] = null;         //Dimensions of the scaled image
			
			int origWidth = sourceImage.getWidth();
			int origHeight = sourceImage.getHeight();
			
			scaledImage = ImageScaleCounter.getInstance().scaleImage(origWidth, origHeight, screenWidth, screenHeight);
			return resizeImage(sourceImage, scaledImage[0], scaledImage[1]);
		}
	}
	
	
	public void paint(Graphics g)
	{
		// Scaling uses the parent size known at first paint, then needsScaling is cleared so later
		// paints reuse the result. If the image is null on that paint, yOffset stays unchanged.
		if(needsScaling && image!=null)
		{
			//Calculate correct dimensions for image//
			
			int width; 		   //Max width of the scaled image
			int height;        //Max height of the scaled image
			width = getParentWidth()*scaleX/100;
			height = getParentHeight()*scaleY/100;
			if(scaleX != 0 && scaleY != 0)
			{
				image = scaleImage(image,width,height);
			}
			needsScaling = false;
			
			// Vertical centering: parent 100 px high and image 60 px give yOffset 20.
			yOffset = (getParentHeight() - image.getHeight())/2;
		}
		boolean erasePlaceHolderImage = false;
		if (image == null)
		{
			erasePlaceHolderImage = true;
			// The placeholder is put in image only for drawing and removed again at the end, so
			// getImage still returns null afterwards.
			image = ImageChain.getPlaceHolderImage();

		}
		// Draws only when part of the image falls inside the clip height after the vertical
		// translation.
		if (image != null && (yOffset + g.getTranslateY() + image.getHeight()) > 0 && (yOffset + g.getTranslateY()) < g.getClipHeight())
		{
			if (Phone.isAlignmentLeftToRight())
			{
				g.drawImage(image,(int)relativeX,yOffset, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				// For right-to-left layouts, x is mirrored within the parent and the image is
				// anchored by its right edge.
				g.drawImage(image, parentWidth - (int) relativeX - 1, yOffset, Graphics.RIGHT | Graphics.TOP);
			}
		}
		if(erasePlaceHolderImage)
			image = null;
		
	}
	
	/**
     * Wrapper for paint
     */
	public static Image createImage(MSUIComponent sizeSource, int width, int height)
	{
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		// paint reads parent size and position, so both are set before painting. The result is an
		// immutable copy of the offscreen image.
		sizeSource.setParentSize(width, height);

		sizeSource.updatePos();
		sizeSource.paint(g);
		return Image.createImage(img);
	}
	public void paint(int pWidth, int pHeight, boolean highlighted, Graphics g){
		

		// Unlike paint(Graphics), the placeholder stays assigned to image afterwards.
		if(image == null && getResultRef() != null && !getResultRef().equals(""))
		{
			image = ImageChain.getPlaceHolderImage();	
		}
		if(image != null)
		{
			// Centered in the given height: pHeight 50 and image 30 give y 10.
			int y = (pHeight - image.getHeight())/2;		
			if (Phone.isAlignmentLeftToRight())
			{
				g.drawImage(image,(int)relativeX,y, 0);
			}
			else
			{
				g.drawImage(image, parentWidth - (int) relativeX - 1, y, Graphics.RIGHT | Graphics.TOP);
			}
		}
		super.paint(pWidth, pHeight, highlighted, g);
	
	}
	
	
	
	private Image resizeImage(Image src, int scaleX, int scaleY)
	{
		// A zero target dimension returns the source image unchanged.
		if (scaleX == 0 || scaleY == 0)
			return src;
		return Thumb.resize(src, scaleX, scaleY, isTransparent(),transparentColor);
	}

	protected final int prefHeight()
	{
		if(image == null)
		{
			// Preferred height includes the vertical position offset.
			return ImageChain.getPlaceHolderImage().getHeight() + getPosY();
		}
		else
		{
			return image.getHeight() + getPosY();
		}
	}
	
	protected final void resetScale(){
		scaleMode = 0;
		scaleX = 0;
		scaleY = 0;
	}
	
	
	public void copyFrom(MSUIImage source){
		super.copyFrom(source);
		
		// Bytes are decoded first. If the source holds an image, the source's Image
		// object replaces the decoded one while the copied bytes stay.
		if (source.getImageBytes() != null)
		{
			setImage(source.getImageBytes());
		}
		if (source.getImage()!=null)
		{
			setImage(source.getImage(), false);
		}
		// This forces scale mode 1 whatever the source's mode was, and makes the next paint
		// rescale.
		setScaleFactors(source.getScaleX(), source.getScaleY());
		setTransparent(source.isTransparent());
		setTransparentColor(source.getTransparentColor());
		setImageUrl(source.getImageUrl());
		setHighlightcolor(source.getHightlightColor());
		setResultRefValue(source.getResultRefValue());
		
		setSaveClickUrl(source.getSaveClickUrl());
		
	}
	Image sourceImage;
	String saveClickUrl = null;
	
	public boolean doAction(final Controller ctl, final int keycode){
		// Returns false without acting when getFocusedLayout() is 0.
		if(getFocusedLayout() == 0)
		{
			return false;
		}
		// Key 2 returns true at once. A worker thread shows a progress alert that never times out,
		// waits until it is visible, then opens the save-click URL, not the image URL.
		if(getImageUrl()!=null && keycode == 2){
			// Create an alert
			final Alert alert = new Alert(null, UiTexts.getInstance().getLocalized(133, null), null, AlertType.INFO);
			alert.setTimeout(Alert.FOREVER);
			final Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			alert.setIndicator(gauge);
			
			new Thread(){
				public void run()
				{
					ctl.showAlert(alert, null, false);
					while (alert.isShown() == false)
					{
						try{
							sleep(100);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						C2AHandler.getInstance().doAction(getSaveClickUrl(),ctl );
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					// Reached even when the action throws, because that exception is caught above.
					ctl.notifyAlertExits();
					}
			}.start();
			return true;
		}
		else if (getImageUrl() != null &&
				keycode == 1){
				// Key 1 runs the image URL action on the calling thread.
				C2AHandler.getInstance().doAction(getImageUrl(), ctl);
				return true;
			}

		return false;
	}

	public String getSaveClickUrl() {
		return saveClickUrl;
	}

	public void setSaveClickUrl(String saveClickUrl) {
		this.saveClickUrl = saveClickUrl;
	}
}
