/*
 * Defines the string ids of C2A actions and parameters, and the table linking each action to the
 * parameters it accepts. getValidParametersforAction holds that table. isParameter and
 * getActionForParameter both walk actionIds and query it, so a key counts as a parameter exactly
 * when some listed action accepts it. C2AParser uses isParameter to filter URL keys, and
 * C2AHandler uses getActionForParameter to pick an action when a URL carries no action id.
 */
package com.nokia.mid.appl.search.c2a;

public class C2AConstants {

  // C2A action ids
  public static final String ACTION_BROWSE = "257";
  public static final String ACTION_SAVE_AS_BOOKMARK = "258";
  public static final String ACTION_DIAL = "513";
  public static final String ACTION_ADD_TO_CONTACTS = "769";
  public static final String ACTION_SAVE_TO_GALLERY = "1281";
  public static final String ACTION_OPEN_IN_GALLERY = "1282";
  public static final String ACTION_SHOW_ON_MAP = "2305";
  public static final String ACTION_NAVIGATE_TO = "2310";
  public static final String ACTION_FOLLOW_UP_QUERY = "3000";
  public static final String ACTION_NEXT_PAGE_LINK = "3600";
  public static final String ACTION_PREVIOUS_PAGE_LINK = "4000";
  
  // C2A parameter ids
  public static final String PARAM_URL = "257";
  public static final String PARAM_BOOKMARK_URL = "258";
  public static final String PARAM_BOOKMARK_TITLE = "259";
  public static final String PARAM_PHONENUMBER = "513";
  public static final String PARAM_PHONE_GENERAL = "769";
  public static final String PARAM_PHONE_HOME = "770";
  public static final String PARAM_PHONE_WORK = "771";
  public static final String PARAM_PHONE_MOBILE = "772";
  public static final String PARAM_FAX = "773";
  public static final String PARAM_PAGER = "774";
  public static final String PARAM_LAST_NAME = "775";
  public static final String PARAM_FIRST_NAME = "776";
  public static final String PARAM_EMAIL_ADDRESS = "777";
  public static final String PARAM_STREET_ADDRESS = "778";
  public static final String PARAM_CITY = "779";
  public static final String PARAM_SECOND_NAME = "780";
  public static final String PARAM_POSTAL = "781";
  public static final String PARAM_ADD_TO_CONTACTS_URL = "782";
  public static final String PARAM_JOB_TITLE = "783";
  public static final String PARAM_COMAPANY_NAME = "784";
  public static final String PARAM_NOTE = "785";
  public static final String PARAM_PO_BOX = "786";
  public static final String PARAM_EXTENDED_ADDRESS = "787";
  public static final String PARAM_STATE = "788";
  public static final String PARAM_COUNTRY = "789";
  public static final String PARAM_PHONE_VIDEO_NUMBER = "790";
  /**
   * Accepted by both ACTION_SAVE_TO_GALLERY and ACTION_OPEN_IN_GALLERY; see actionIds for the one
   * a bare parameter resolves to.
   */
  public static final String PARAM_FILE_URL = "1281";
  public static final String PARAM_FOLLOW_UP_URL = "3150";
  /**
   * Unlike the other ids these keys are plain words; ACTION_SHOW_ON_MAP and ACTION_NAVIGATE_TO
   * both accept them.
   */
  public static final String PARAM_LAT = "lat";
  public static final String PARAM_LONG = "long";
  public static final String PARAM_NEXT_PAGE_URL = "3750";
  public static final String PARAM_PREVIOUS_PAGE_URL = "4150";

  /**
   * C2AParser.getActionId searches the URL for this key followed by '=' and takes the text up to
   * the next '&' as the action id.
   */
  public static final String C2A_ACTION_ID = "C2Aid";

  /**
   * Order matters: getActionForParameter returns the first action here whose list holds the key,
   * so "1281" resolves to ACTION_SAVE_TO_GALLERY, not ACTION_OPEN_IN_GALLERY, and "lat" resolves
   * to ACTION_SHOW_ON_MAP, not ACTION_NAVIGATE_TO. Every id here needs a branch in
   * getValidParametersforAction, because both lookups read the length of its result without a null
   * check.
   */
  private static String [] actionIds = {ACTION_BROWSE,ACTION_SAVE_AS_BOOKMARK,
                                        ACTION_DIAL,ACTION_ADD_TO_CONTACTS,
                                        ACTION_SAVE_TO_GALLERY, ACTION_OPEN_IN_GALLERY,
                                        ACTION_SHOW_ON_MAP, ACTION_NAVIGATE_TO,
                                        ACTION_FOLLOW_UP_QUERY,ACTION_NEXT_PAGE_LINK,
                                        ACTION_PREVIOUS_PAGE_LINK};


  /**
   * Builds a fresh array on each call. Returns null for a null or unrecognised action id, which
   * C2AValidator treats as an invalid URL.
   */
  public static String[] getValidParametersforAction(String actionId) {
    if (actionId == null){
      return null;
    }
    else if(actionId.equals(ACTION_BROWSE))  {
      String[] validparams = {PARAM_URL} ;
      return validparams;
    }
    else if(actionId.equals(ACTION_DIAL))  {
      String[] validparams =  {PARAM_PHONENUMBER} ;
      return validparams;
    }
    else if(actionId.equals(ACTION_ADD_TO_CONTACTS))  {
       String [] validparams = {PARAM_PHONE_GENERAL, PARAM_PHONE_HOME, PARAM_PHONE_WORK, PARAM_PHONE_MOBILE, PARAM_FAX, PARAM_PAGER,
                                PARAM_LAST_NAME, PARAM_FIRST_NAME, PARAM_EMAIL_ADDRESS, PARAM_STREET_ADDRESS, PARAM_CITY, PARAM_SECOND_NAME,
                                PARAM_POSTAL, PARAM_ADD_TO_CONTACTS_URL, PARAM_JOB_TITLE, PARAM_COMAPANY_NAME, PARAM_NOTE, PARAM_PO_BOX,
                                PARAM_EXTENDED_ADDRESS, PARAM_STATE, PARAM_COUNTRY, PARAM_PHONE_VIDEO_NUMBER} ;
       return validparams;
    }

    else if(actionId.equals(ACTION_FOLLOW_UP_QUERY))  {
      String [] validparams = {PARAM_FOLLOW_UP_URL} ;
      return validparams;
    }

    else if(actionId.equals(ACTION_NAVIGATE_TO))  {
      String [] validparams = {PARAM_LAT,PARAM_LONG} ;
      return validparams;
    }

    else if(actionId.equals(ACTION_OPEN_IN_GALLERY))  {
      String [] validparams = {PARAM_FILE_URL} ;
      return validparams;
    }

    else if(actionId.equals(ACTION_SAVE_AS_BOOKMARK))  {
      String [] validparams = {PARAM_BOOKMARK_URL, PARAM_BOOKMARK_TITLE} ;
      return validparams;
    }

   else if(actionId.equals(ACTION_SAVE_TO_GALLERY))  {
      String [] validparams = {PARAM_FILE_URL} ;
      return validparams;
    }

   else if(actionId.equals(ACTION_SHOW_ON_MAP))  {
      String [] validparams = {PARAM_LAT,PARAM_LONG} ;
      return validparams;
    }
   else if(actionId.equals(ACTION_NEXT_PAGE_LINK)) {
      String [] validparams = {PARAM_NEXT_PAGE_URL} ;
      return validparams;
    }

   else if(actionId.equals(ACTION_PREVIOUS_PAGE_LINK)) {
      String [] validparams = {PARAM_PREVIOUS_PAGE_URL} ;
      return validparams;
    }


   // Unknown action
    else return null;

  }
  /**
   * Returns false for a null key. Each call builds one array per entry in actionIds.
   */
  public static boolean isParameter(String parameterId){
    if(parameterId == null){
      return false;
    }
    String [] validparams = null;
    for(int i=0; i < actionIds.length; i++){
      validparams = getValidParametersforAction(actionIds[i]);
      for(int k=0; k < validparams.length; k++){
        if(parameterId.equals(validparams[k])){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Expects a non-null id. Returns the first matching action in actionIds order, or null if no
   * action lists the key.
   */
  public static String getActionForParameter(String parameterId){
     for(int i=0; i < actionIds.length; i++){
      String[] validparams = getValidParametersforAction(actionIds[i]);
      for(int k=0; k < validparams.length; k++){
        if(parameterId.equals(validparams[k])){
          return actionIds[i];
        }
      }
    }
    return null;
  }

}
