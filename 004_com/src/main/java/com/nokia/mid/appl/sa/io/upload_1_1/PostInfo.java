/*
 * Plain mutable holder for a post status and post ID, written into the post_info list of a
 * SetProperties notification.
 */
package com.nokia.mid.appl.sa.io.upload_1_1;

public class PostInfo 
{
	  private String postStatus;
	  private String  postID;
	
	  /**
	   * Values are stored unchecked.
	   */
	  public PostInfo(String in_poststatus,String in_postID)
	  {
		this.postStatus = in_poststatus;
		this.postID = in_postID;
	  }

	  public void setPostStatus(String in_PostStatus)
	  {
	    postStatus = in_PostStatus;
	  }
	  
	  public String getPostStatus() 
	  {
		return postStatus;
	  }
	  
	  public void setPostID(String in_PostID)
	  {
	    postID = in_PostID;
	  }
	  
	  public String getPostID() 
	  {
		return postID;
	  }
	  
}
