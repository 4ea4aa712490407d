/*
 * A text component that lays out and paints markup-styled text within its parent's width.
 * updateTexts turns text into TextElements with XHTMLParser, wraps them into rows limited by
 * maxRows, and records the widest row as width. The layoutValid flag makes this run only after
 * text, font or maxRows change, or after updateContent flags a text change. paint resolves the
 * localized text once per updateContent, picks a colour, relayouts if needed and draws each row,
 * with centring and right-to-left mirroring.
 */
package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.util.TextElement;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;
import com.nokia.mid.appl.search.xhtml.XHTMLParser;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MSUIText extends MSUIComponent{
    protected String text;
    protected Font font;
    protected int maxRows=0;
    protected String  removeFromPaint;
    
    /**
     * Set by construction and by each updateContent. The next paint then reloads the text from the
     * localized tag, if one is set.
     */
    boolean localizedPending=true;
    
    boolean layoutValid=false;
    
    boolean lineAfter=false;
    boolean lineBefore=false;
    
    protected TextElement[] elements=null;
    
    /**
     * Each entry is a TextElement[] holding one wrapped row. An empty array means empty text.
     */
    protected Object[] wrappedLines=null;
    
    public MSUIText(int componentId) {
		super(componentId);
		this.font=Font.getDefaultFont();
		text="";
	}
    
    
    public void setLineAfter(boolean yesOrNo){
    	lineAfter=yesOrNo;
    }
    
    public boolean isLineAfter() {
		return lineAfter;
	}
    
    public void setLineBefore(boolean yesOrNo){
    	lineBefore=yesOrNo;
    }
    
    public boolean isLineBefore() {
		return lineBefore;
	}
    
    /**
     * Only stores the words. It does not clear layoutValid, so they are stripped at the next
     * relayout, not at once.
     */
    public void setRemoveFromPaint(String text) {
		if((text!=null&&!text.equals(removeFromPaint))||(text==null&&removeFromPaint!=null)){
			removeFromPaint=text;	
		}
	}
    
    public String getRemoveFromPaint() {
		return removeFromPaint;
	}
    
    /**
     * Layout is invalidated only when the text actually differs.
     */
    public void setText(String text){
    	if(!text.equals(this.text)){
    		this.text=text;
    		layoutValid=false;
    	}
    }

    
    public String getText(){
    	return text;
    }
    
    
    public  void setMaxRows(int maxRows){
    	if(this.maxRows!=maxRows){
    		this.maxRows=maxRows;
    		layoutValid=false;
    	}
    }

    public int getMaxRows(){
    	return maxRows;
    }
    
    
    
    public void setFont(Font font){
    	if(font!=null&&!this.font.equals(font)){
    		this.font =font;
    		layoutValid=false;
    	}
    }
    
    
    public Font getFont(){
    	return font;
    }
    
    
    
    
    public void paint(Graphics g){
    	if(localizedPending){
    		if (getLocalizedtext_tag()!=null){
    			setText(UiTexts.getInstance().getLocalized(getLocalizedtext_tag(),null));
    		}
    		localizedPending=false;
    		
    	}
    	
    	g.setFont(font!=null?font:Font.getDefaultFont());

    	// The caller's colour is saved here and restored after drawing, so colour changes stay
    	// inside this component.
    	int oldColor=g.getColor();    	
    	
    	
    	// focused layout is 1; -69 marks an unset colour
    	if (getFocusedLayout()==1&&getHighlightTextColor()!=-69){
    		g.setColor(getHighlightTextColor());
    	}else if(getColor()==-69){    		
    		if(getFocusedLayout()==1){
    			g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND));
    		}else{
    			g.setColor(SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND));
    		}
    		
    	}else{  	
    		g.setColor(getColor());
    	}
    	updateTexts();
    	
    	
    	
    	drawText(g);

    	g.setColor(oldColor);
    	
    }
	
	public void drawText(Graphics g){
		int startX =0;
		
		int clipStartX=g.getClipX();
		int clipStartY=g.getClipY();
		int clipWidth=g.getClipWidth();
		int clipHeight=g.getClipHeight();
		
		int color=0;

		// First baseline: pixelY when it is not -1, else relativeY, plus one font height if
		// lineBefore is set, plus the baseline offset minus 1. With pixelY 40, lineBefore, a 16 px
		// font and baseline 13, that gives 40 + 16 + 13 - 1 = 68.
		int startY=(getPixelY()!=-1?getPixelY()+((lineBefore)?font.getHeight():0):(int)relativeY+((lineBefore)?font.getHeight():0))
				+font.getBaselinePosition()-1;	
		for(int row=0;wrappedLines!=null&&row<wrappedLines.length;row++){
			startX=(int) relativeX;
			
			// Rows are visited top-down. The loop stops once a row would start below the clip
			// height. Rows still above the visible area are skipped but still advance startY.
			if(startY+g.getTranslateY()-font.getHeight()>clipHeight){
				break;
			}else if(startY+font.getHeight()+g.getTranslateY()>=0){
				
			TextElement[] row_elems=(TextElement[])wrappedLines[row];
			// alignment 2 is centered
			if(getAlignment()==2){
				// Centring uses the total width of the row's elements. For example, parentWidth
				// 240 and a 100 px row give startX = 70.
				int rowTotalLength=0;
				for(int j=0;j<row_elems.length;j++){					
					rowTotalLength+=row_elems[j].getWidth();
				}
				startX=(parentWidth-rowTotalLength)/2;
			}
			
			if(!Phone.isAlignmentLeftToRight()){
				// Mirrors the start x for right-to-left phones, so relativeX 0 becomes parentWidth
				// - 1.
				startX=parentWidth-startX-1;
			}

			for(int j=0;j<row_elems.length;j++){
				
				// An element is drawn with continuous underline only when both it and the element
				// before it use underlined fonts, which joins adjacent underlined runs.
				boolean underLine=false;
				 if(j>0){
				 	if(row_elems[j].getFont().isUnderlined()&&row_elems[j-1].getFont().isUnderlined()){ 	
				 		underLine=true;
				 	}
				 }
					
					// alignment 0 is left, 1 is right
					if(Phone.isAlignmentLeftToRight()){						 
						// Any alignment other than 1 is painted from startX. Alignment 1 paints at
						// the mirrored x with the opposite anchor.
						if(getAlignment()==0||getAlignment()!=1){
							row_elems[j].paint(g,startX,startY,Graphics.BASELINE|Graphics.LEFT,underLine);
						}else{
							row_elems[j].paint(g,parentWidth-startX-1,startY,Graphics.BASELINE|Graphics.RIGHT,underLine);
						}
						// startX moves right by each element's width in left-to-right text and
						// left in right-to-left text, so elements sit edge to edge.
						startX+=row_elems[j].getWidth();
					}else{						 
						if(getAlignment()==0||getAlignment()!=1){
							row_elems[j].paint(g,startX-1,startY,Graphics.BASELINE|Graphics.RIGHT,underLine);
						}else{
							row_elems[j].paint(g,parentWidth-startX,startY,Graphics.BASELINE|Graphics.LEFT,underLine);
						}
						startX-=row_elems[j].getWidth();
					}
				}
			}
			startY+=font.getHeight();
		}
		// Restores the clip saved at entry.
		g.setClip(clipStartX,clipStartY,clipWidth,clipHeight);
	}
    
    
    
    
    public void updatePos(){
    	super.updatePos();
    }
    
    
    public void updateTexts() {
		// Relayout happens only when stale, when text is not empty and when some width remains
		// right of relativeX. Stale empty text clears the rows; otherwise the old wrappedLines stay.
		if (!layoutValid&&(text == null||text.length()==0)){
			wrappedLines=new Object[0];
			width=0;
			layoutValid=true;
		}
		// Wrapping width is what remains right of relativeX. For example, parentWidth 240 and
		// relativeX 16 give 224 px.
		if (!layoutValid&&text != null&&text.length()>0&&font!=null&&parentWidth >(int)relativeX){
			int maxPixelWidth = parentWidth-(int)relativeX;
			
			// Stripping overwrites text itself, so the removed words are gone permanently and a
			// later setText with the original string counts as a change.
			if (text != null && text != "" && removeFromPaint != null && removeFromPaint != "") {
				String[] removePieces = TextWrapUtil.getPieces(removeFromPaint, ' ');
				for (int i = 0; i < removePieces.length; i++) {
					text = TextWrapUtil.removeText(text, removePieces[i], true);
				}
			}	
			
			elements = XHTMLParser.parseTags(text, getFont());	
			
			// Passes maxRows unchanged. Its default of 0 comes from the field.
			wrappedLines = TextWrapUtil.wrapTextElements(elements, maxPixelWidth, maxRows, true);
			
			measureWidth();
			layoutValid=true;
			
		}
	}
    

	/**
	 * width becomes the largest summed element width over all rows, or 0 when there are no rows.
	 */
	private void measureWidth() {
    	width=0;
    	for(int j=0;j<wrappedLines.length;j++){
			int rowWidth=0;
			TextElement[] row_elems=(TextElement[])wrappedLines[j];
			for(int k=0;k<row_elems.length;k++){
				rowWidth+=row_elems[k].getWidth();
			}
			if(rowWidth>width){
				width=rowWidth;
			}
		}
	}

	public int getHeight(){
    	return prefHeight();
    }
    public int getWidth(){
    	return width;
    }   
    
    
    
	
	/**
	 * Each call relayouts first when layout is stale. Three rows in a 16 px font give 16 * 3 + 3 =
	 * 51, plus 16 each for lineBefore and lineAfter.
	 */
	protected final int prefHeight(){
		int preferredHeight=0;
		updateTexts();
		
		if(wrappedLines!=null&&wrappedLines.length>0){
			preferredHeight=font.getHeight()*wrappedLines.length+3;
		}else if(text!=null&&text.length()>0){
			preferredHeight=font!=null?font.getHeight():1;
		}
		if(preferredHeight!=0&&!text.equals("")){
			preferredHeight+=(lineAfter?font.getHeight():0);
			preferredHeight+=(lineBefore?font.getHeight():0);
		}
		return preferredHeight;
	}
	
	/**
	 * maxRows, removal words and font are set before the text, so all of them are in place when
	 * layoutValid is next checked.
	 */
	public void copyFrom(MSUIText b) {
		super.copyFrom(b);
		setMaxRows(b.getMaxRows());
		setRemoveFromPaint(b.getRemoveFromPaint());
		setFont(b.getFont());
		setText(b.getText());
		setLineAfter(b.isLineAfter());
		setLineBefore(b.isLineBefore());		
	}
	
	/**
	 * Even a call without bit 1 set makes the next paint re-read the localized text.
	 */
	public void updateContent(int reason){  
		// bit 1 signals a text change
		if((reason&1)>0)layoutValid=false;
		localizedPending=true;
		
	}
}
