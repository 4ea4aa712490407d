package com.nokia.mid.appl.search.util;

/**
 * This class defines the constants about the types of actions which can be taken
 * with the content.
 */
public class ActionConstants {
  
  /**
   * No actions are defined for this type of objects
   */
  public static final int NO_ACTION_TYPE = -1;
  
  /**
   * Object is opened using an external application
   */
  public static final int OPEN_IN_BROWSER = 0;
    
  /**
   * Opens a view, where the image is shown to the user
   */
  public static final int VIEW_IMAGE = 1;
  
  /**
   * Stores the information into the device
   */
  public static final int SAVE_TO_GALLERY = 2;  
  
  /**
   * Creates a contact and opens the add to contact
   * view in native application
   */
  public static final int ADD_CONTACT = 3;
  
  /**
   * Opens the Call Confirmation Dialog
   */
  public static final int CREATE_CALL = 4;
  
  /**
   * This option is used to initiate a new query
   */
  public static final int START_NEW_QUERY = 5;
  
  /**
   * This option is used to initiate a direct link  
   */
  public static final int START_DIRECT_LINK = 6;
  
}
