package com.nokia.mid.appl.search.c2a;

import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fills URL templates by plain text substitution.
 */
public class UrlFormatter {

  // Singleton implementation
  private static UrlFormatter instance = null;
  private UrlFormatter() {
  }

  // Returns singleton instance of UrlFormatter
  public static UrlFormatter getInstance() {
    if (instance == null) {
      instance = new UrlFormatter();
    }
    return instance;
  }


  /**
   * Formats the given urlTemplate url with values collected from messageParams.
   * @param urlTemplate Url template containing tokens that should be replaced with values.
   *                    Example: http://www.search.example?q=$product_name$&positive=$result-yes$
   * @param messageParams Parameters that are mapped to the corresponding values.
   *                      Example: $product_name$=phone$7650$
   *                               $result-yes$=14523
   * @return the formatted url
   */
  public String formatURL(String urlTemplate, Hashtable messageParams) {
    if ( (urlTemplate == null) || (messageParams == null) ) {
      return null;
    }

    // subsequently replace each template token with its corresponding value
    String formatted = urlTemplate;
    // Keys are replaced in Hashtable order, which is unspecified, so a value containing another
    // key's token may or may not be replaced as well. Keys include their '$' delimiters: mapping
    // "$a$" to "phone" turns "q=$a$" into "q=phone".
    Enumeration enu = messageParams.keys();
    if (enu == null) {
      return urlTemplate;
    }

    Object curKey = null;
    Object curValue = null;
    while (enu.hasMoreElements()) {
      // key format: String '$paramkey$'
      curKey = enu.nextElement();
      if ( (curKey == null) || curKey.equals("") ) {
        continue;
      }
      // value: String 'value'
      curValue = messageParams.get(curKey);
      // A null value removes the token from the URL.
      if (curValue == null) {
        curValue = "";
      }

      if (curKey != null) {
        formatted = TextWrapUtil.replaceText( formatted, curKey.toString(), curValue.toString(), true );
      }
    }
    return formatted;

  }

}
