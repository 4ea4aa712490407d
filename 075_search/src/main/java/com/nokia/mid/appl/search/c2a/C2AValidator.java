package com.nokia.mid.appl.search.c2a;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Checks a C2A URL's parameters against the list allowed for its action.
 */
public class C2AValidator {

  public C2AValidator() {
  }

  /**
  *  Returns true if given string is valid C2A string. False otherwise
   * @param c2a String
   * @return boolean
   */
  //Validates if given string is valid c2a string.
  public static boolean validateC2AUrl(String c2a) {

    if(c2a == null){
      return false;
    }

    // get c2a action id
    String downloadC2Aid = C2AParser.getActionId(c2a);


    // If there is no action id there is nothing to validate
    if(downloadC2Aid == null){
      // Without an action id, any known parameters pass. doAction then infers the actions from
      // them.
      return true;
    }

    String[] validparams = C2AConstants.getValidParametersforAction(downloadC2Aid);

    // Unknown C2A action id
    if(validparams == null){
      return false;
    }

    // get all parameters in URL as hashtable
    Hashtable downloadParamTable = C2AParser.getParameters(c2a);
    if(downloadParamTable == null){
      return false;
    }
    Enumeration enumeration = downloadParamTable.keys();
    if(enumeration == null){
      return false;
    }

    // Check that all parameters in the url are allowed
    while(enumeration.hasMoreElements()){
      String paramKey = enumeration.nextElement().toString();
      boolean c2aParameterValid = false;

      for(int i=0; i < validparams.length; i++ ){
        if(validparams[i].equals(paramKey)){
          c2aParameterValid = true;
        }
      }

      // A single parameter outside the action's list rejects the whole URL, e.g. C2Aid=513 with a
      // 257 parameter.
      if(!c2aParameterValid){
        return false;
      }
    }

    return true;
  }
}
