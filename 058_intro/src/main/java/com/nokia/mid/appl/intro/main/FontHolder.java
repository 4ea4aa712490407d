/*
 * Loads the small plain system font into a private field and keeps a public text string, initially
 * empty.
 */
package com.nokia.mid.appl.intro.main;

import javax.microedition.lcdui.Font;

public class FontHolder {
  private Font f;
  public String text = "";
  
  public FontHolder() {
    f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                     Font.SIZE_SMALL);
    
  }

}
