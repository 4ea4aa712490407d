package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.Controller;

/**
 * This class is used to handle the actions requested by the user.
 */
public class ActionHandler{
  private static ActionHandler instance = null;
  
  /**
   * Static method for fetching the ActionHandler instance
   *
   */
  public static ActionHandler getInstance(){
    if (instance == null){
      instance = new ActionHandler();
    }
    return instance;
  }
  
  ActionHandler(){
  }
  
  /**
   * Performs the given action (see ActionConstants) on the data
   */
  public void doAction(Controller controller, int action, String data){
    // A null data string makes every action a no-op.
    if (data != null){
      if (action == ActionConstants.SAVE_TO_GALLERY){
        FileHandler fileHandler = new FileHandler();
        try{
          byte[] imageData = ImageFetcher.fetchImageBytes(data);
          String fileName = data.substring(data.lastIndexOf('/')+1,
              data.length());
          fileHandler.saveToGallery(imageData, fileName);
        }
        catch(Exception e){
          // failures are ignored
        }
      }
    }
    if (action == ActionConstants.OPEN_IN_BROWSER){
      if (data != null){
        controller.openInBrowser(data);
      }
    }
    if (action ==  ActionConstants.CREATE_CALL){
      if (data == null){
        return;
      }
      // Dashes and spaces are stripped before dialing, e.g. "555-12 34" becomes "5551234".
      data = TextWrapUtil.removeChar(TextWrapUtil.removeText(data, "-", true), ' ');
      controller.call(data);
    }
  }
}
