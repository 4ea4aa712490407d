/*
 * Plain mutable holder for five account strings, which UploadServerConnection reads back one by
 * one into the user_account list of a SetProperties notification.
 */
package com.nokia.mid.appl.sa.io.upload_1_1;

public class AccountInfo 
{
	  private String accountID;
	  private String  userID;
	  private String accountStatus;
	  private String editorTag;
	  private String displayName;
		
	  /**
	   * Arguments are stored in the order accountID, userID, account status, editor tag, display
	   * name, with no checks, so null values are kept as given.
	   */
	  public AccountInfo(String accountID,String userID, String accountstatus, String editortag,String displayname)
	  {
		this.accountID = accountID;
		this.userID = userID;
		this.accountStatus = accountstatus;
		this.editorTag = editortag;
		this.displayName = displayname;
	  }

	  /**
	   * Setters replace a field without validation.
	   */
	  public void setAccountID(String in_AccountID)
	  {
	    accountID = in_AccountID;
	  }
	  
	  public String getAccountID() 
	  {
		return accountID;
	  }
	  
	  public void setUserID(String in_UserID)
	  {
	    userID = in_UserID;
	  }
	  
	  public String getUserID() 
	  {
		return userID;
	  }
	  
	  public void setAccountStatus(String in_AccountStatus)
	  {
	    accountStatus = in_AccountStatus;
	  }
	  
	  public String getAccountStatus() 
	  {
		return accountStatus;
	  }
	  
	  public void setEditorTag(String in_editorTag)
	  {
	    editorTag = in_editorTag;
	  }
	  
	  public String getEditorTag() 
	  {
		return editorTag;
	  }  
	 
	  public void setDisplayName(String in_displayName)
	  {
	    displayName = in_displayName;
	  }
	  
	  public String getDisplayName() 
	  {
		return displayName;
	  }  	 
	
}
