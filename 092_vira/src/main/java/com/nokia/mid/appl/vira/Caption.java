package com.nokia.mid.appl.vira;

/**
 * Caption class stores the caption phrase of some page item.
 * 
 *  
 */
public final class Caption {

	/** Caption phrase or empty string if no caption phrase present. */
	protected String text;
		
	
	/**
	 * Constructor to initialise caption phrase of item.
	 * @param text
	 *            String caption phrase or NULL if no phrase present
	 */
	public Caption(String text) {
		// Passes null for type, icon and presentation name, which the private constructor ignores.
		this(null, null, null, text);
	}

	/**
	 * Constructor to initialise caption phrase of item.
	 * 
	 * @param text
	 *            String caption phrase or NULL if no phrase present
	 */
	private Caption(String type, String iconRef, String presName, String text) {
		setText(text);
	}

	/**
	 * Returns caption phrase of item.
	 * 
	 * @return String caption phrase or empty string.
	 */
	public final String getText() {
		return text;
	}

	

	/**
	 * Sets caption phrase of item.
	 * 
	 * @param text
	 *            String caption phrase
	 */
	private void setText(String text) {
		// Null is stored as an empty string, so getText never returns null.
		this.text = (text != null ? text : "");
	}


	
}
