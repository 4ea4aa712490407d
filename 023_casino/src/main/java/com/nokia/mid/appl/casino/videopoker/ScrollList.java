/*
 * Draws a boxed text list one page of 11 rows at a time, optionally showing the last item as a
 * selectable bar with blinking arrows. scrollDown moves forward a page at a time, and paint draws
 * the page starting at scrollOffset; the static blinkCounter advances once per paint.
 */
package com.nokia.mid.appl.casino.videopoker;

///////////////////////////////////////////////////////////////////////////
final class ScrollList 
{
	String[] items;    
	int height, top, scrollOffset;
	boolean highlighted;
	static int blinkCounter = 0; 

	public final boolean scrollDown()
	{
		// Returns false once the offset passes the last item; with 15 items, the first call gives
		// offset 11 and true, and the next gives offset 22 and false.
		this.scrollOffset += 11;
		if (this.scrollOffset < this.items.length)
			{ return true; } 
		else 
			{ return false; }
	}

	public final void paint()
	{
		++blinkCounter;
		CardRenderer.resetClip();		
		CardRenderer.getGraphics().setColor( 51, 51, 51 );
		CardRenderer.getGraphics().fillRect( 5, this.top, 230, this.height );
		if (highlighted)
		{
			CardRenderer.getGraphics().setColor( 0, 0, 0 );
			CardRenderer.getGraphics().fillRect( 8, 2 + this.top + ((this.items.length -1) * 11), 224, 13 );
			CardRenderer.getGraphics().setColor( 255, 255, 0 );
			// The arrows show on two of every four paints.
			if ((blinkCounter % 4) < 2)
			{
				CardRenderer.drawText( "<", 14, 4 + this.top + ((this.items.length -1) * 11), 0 );
				CardRenderer.drawText( ">", 225, 4 + this.top + ((this.items.length -1) * 11), 24 );
			}
			CardRenderer.drawText( this.items[this.items.length-1], 120, 4 + this.top + ((this.items.length -1) * 11), 17 );
		}
		CardRenderer.getGraphics().setColor( 0, 0, 0 );
		CardRenderer.getGraphics().drawRect( 4, this.top-1, 231, this.height+1 );
		CardRenderer.getGraphics().setColor( 255, 255, 255 );
		CardRenderer.getGraphics().drawRect( 6, this.top+1, 227, this.height-3 );
		int y = this.top + 3;
		// Draws rows from scrollOffset up to 11 further or to the end of the list, 11 pixels
		// apart, and stops once y passes 320.
		for ( int x = this.scrollOffset; x < ( this.scrollOffset+11 < this.items.length ? this.scrollOffset + 11 : this.items.length); ++x ) 
		{ 
			CardRenderer.drawText( this.items[x], 120, y, 17 ); 
			y += 11; 
			if (y > 320 ) return;
		}
	}

}
