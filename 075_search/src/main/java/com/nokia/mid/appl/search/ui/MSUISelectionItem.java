/*
 * A selection entry model holding an optional display text, a value string and an image. Each
 * holder is created lazily on its first set call.
 */
package com.nokia.mid.appl.search.ui;

import javax.microedition.lcdui.Image;

public class MSUISelectionItem extends MSUIComponent {
	
	
	private MSUITextBox value;
	private MSUITextBox text;
	private MSUIImage image;

	public MSUISelectionItem() {
		super(107);		
	}
	
	public void setValue(String aValue){
		if(value == null){
			value = new MSUITextBox();
		}
		value.setText(aValue);
	}
	
	/**
	 * Relies on setValue having run first; getText likewise needs setText. Only getImage checks
	 * for an unset holder.
	 */
	public String getValue(){
		return value.getText();
	}
	

	public void setText(String aText){
		if(text == null){
			text = new MSUITextBox();
		}
		text.setText(aText);
	}
	
	public String getText(){
		return text.getText();
	}
	
	
 	public void setImage(Image aImage){
		if(image == null){
			image = new MSUIImage();
		}
		image.setImage(aImage, true);
	}
	
	public Image getImage(){
		return (image == null) ? null : image.getImage();
	}

}
