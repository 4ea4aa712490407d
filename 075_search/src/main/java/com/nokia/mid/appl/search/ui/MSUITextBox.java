/*
 * A text component built with the fixed id 103.
 */
package com.nokia.mid.appl.search.ui;

public class MSUITextBox extends MSUIText{
	public MSUITextBox() {
		super(103);
	}
	

	public void copyFrom(MSUITextBox b){
		super.copyFrom(b);
	}

}
