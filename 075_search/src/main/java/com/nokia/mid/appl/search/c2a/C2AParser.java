package com.nokia.mid.appl.search.c2a;

import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.util.Hashtable;

public class C2AParser {

  static String parameterSeparator = "&";
  static char parameterSeparatorChar = '&';

  /**
   * Gets C2A action id from uri.
   * Returns the value following the first action id key,
   * or null if the uri contains none.
   */
  public static String getActionId(String uri) {
    // The id runs from just after the first "C2Aid=" to the next '&'. The match can occur anywhere
    // in the string, including inside another parameter's value.
    if(uri == null) {
      return null;
    }
    String actionId = null;
    int actionPos = -1;
    String pattern = C2AConstants.C2A_ACTION_ID + "=";
    actionPos = uri.indexOf(pattern);
    if(actionPos == -1) {
      return null;
    }
    actionPos += pattern.length();
    int actionEnd = uri.indexOf(parameterSeparator, actionPos);
    if(actionEnd == -1) {
      actionEnd = uri.length();
    }

    actionId = uri.substring(actionPos, actionEnd);
    return actionId;
  }

  /**
   * Retuns the params of C2A string.
   */
  public static Hashtable getParameters(String uri) {
    if(uri == null){
      return null;
    }
    // Only known parameter ids are kept, so the "C2Aid=" pair and unknown keys are dropped.
    Hashtable params = new Hashtable ();
    String[] arr1 = TextWrapUtil.getPieces(uri, parameterSeparatorChar);

    for( int j = 0; j < arr1.length; j++ ) {
      String[] arr2 = TextWrapUtil.getPieces(arr1[j], '=');

      if (  (arr2.length > 1) && (C2AConstants.isParameter(arr2[0]))) {
        // value might include '=' -- remaining pieces are joined to the value
        String value = arr2[1];
        if (arr2.length > 2) {
          for( int i = 2; i < arr2.length; i++ ) {
            value = value + "=" + arr2[i];
          }
        }
        // 257 url and followuuri that can contain anything, use pos of prefix
        if(arr2[0].equals(C2AConstants.PARAM_FOLLOW_UP_URL) ||
          arr2[0].equals(C2AConstants.PARAM_URL)) {
          String key2 = parameterSeparatorChar + arr2[0] + "=";
          int pos = uri.indexOf(key2);
          if(pos == -1) {
            return null;
          }
          value = uri.substring(pos + key2.length());
          //return key-value
          params.put(arr2[0], value);
          return params;
        }
        // add value in its place
        params.put(arr2[0], value);
      }
    }

    return params;
  }
}
