/*
 * Pairs an integer function id with the text shown for it. The id constants fall into three bands:
 * 0 to 5 for basic actions, 100 to 107 for contact and account actions, and 200 to 203 for
 * free-text entries. MIN_PRESENCE_ID and MAX_PRESENCE_ID bound a range of 0 to 255. Both fields
 * are public and final, so they are fixed once the constructor has run.
 */
package com.nokia.mid.appl.sa.io.ica;

public class Function 
{
	public static final int DEFAULT = 0;
	public static final int CHAT = 1;
	public static final int EMAIL = 2;
	public static final int SEND_IM = 3;
	public static final int SELECT = 4;
	
	public static final int OPEN = 5;
	
	public static final int ADD_CONTACT = 100;
	public static final int DELETE_CONTACT = 101;
	public static final int MORE_DETAIL = 102;
	public static final int ACCOUNT_INFO = 103;
	public static final int INVISIBLE_MODE = 104;
	public static final int BLOCK_CONTACT = 105;
	public static final int UNBLOCK_CONTACT = 106;
	public static final int PERSONAL_STATUS_MESSAGE = 107;
	
	public static final int FREE_TEXT1   = 200;
	public static final int FREE_TEXT2   = 201;
	public static final int FREE_TEXT3   = 202;
	public static final int FREE_TEXT4   = 203;
	
	
	public final int functionId;
	public final String functionText;
	
	public static final int MIN_PRESENCE_ID = 0;
	public static final int MAX_PRESENCE_ID = 255;
	
	public Function(int functionId, String functionText) {
		this.functionId =  functionId;
		this.functionText = functionText;
	}
}
