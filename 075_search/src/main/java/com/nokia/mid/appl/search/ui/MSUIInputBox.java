package com.nokia.mid.appl.search.ui;

import com.nokia.mid.appl.search.util.UiTexts;

public class MSUIInputBox extends MSUIComponent
{
	private String label;
	private String text = "";
	private String keyword = "";
	/**
	 * New input boxes default to the keyword action.
	 */
	private int action = ACTION_KEYWORD;
	
	public static final int ACTION_OPEN_IN_BROWSER = 1001;
	public static final int ACTION_KEYWORD = 1002;
	public static final int ACTION_VANILLA_SEARCH = 1003;
	
	/**
	 * Constructor
	 * - Calls super constructor
	 */
	
	public MSUIInputBox()
	{
		super(102);
	}
	public void setAction(int type){
		action = type;
	}
	public int GetAction(){
		return action;
	}
	
	public String getText()
	{
		return text;
	}
	
	public void setText(String value)
	{
		text = value;
	}
	/**
     * Get the height of the input box
     * 
     * @return Preferred height in pixels
     */
	
	public int getHeight()
	{
		return prefHeight();
	}
	
	/**
	 * Set label
	 * @param txt 
	 */
	
	public void setLabel(String txt)
	{
		label = txt;
	}
	
	/**
	 * Get label, localized if a localization tag is set
	 * @return Label text
	 */
	
	public String getLabel()
	{
		// When a localization tag is set, every call overwrites label with the localized text,
		// replacing any value from setLabel.
		if(getLocalizedtext_tag()!=null)
			label = UiTexts.getInstance().getLocalized(getLocalizedtext_tag(), null);
		return label;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public void setKeyword(String txt){
		keyword = txt;
	}
	
	public String getKeyword(){
		return keyword;
	}
}
