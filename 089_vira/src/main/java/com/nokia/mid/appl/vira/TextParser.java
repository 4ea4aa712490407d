package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Graphics;

/**
 * <p>
 * This class contains methods to parse a text from XML stream.
 * <p>
 * All methods are contained in singleton instance of this class.
 */
public final class TextParser 
{
    
    /**
     * Singleton instance of the TextParser. 
     */
    private static TextParser instance = null;
    
    /**
     * Private constructor for the TextParser. 
     */
    private TextParser() {
    }
    
    /**
     * Static method to get a singleton instance of TextParser class. 
     * 
     * @return Static instance of the TextParser class.
     */
    public static final TextParser getInstance() {
        if(instance == null){
            instance = new TextParser();
        } 
        return instance;
    }
    
  /**
   * Method for parsing the text from XML.
   */
  public final synchronized TextPanel parseText(XmlReader in) {
    // Reads from the TEXT start token to the matching type 3 TEXT token, and each closed P or H
    // becomes one TextItem. Returns null when the stream ends first, so partial text is lost.
    TextPanel text = new TextPanel();
    XmlToken parsedToken = null;
    String styleId = null;
    String align = null;
    int headerParseMode = 0; 
    StringBuffer compiledString = null;
    parsedToken = in.next();
    if(parsedToken == null) {
      return  null;
    }
    // A type 4 first token gives an empty panel without reading further.
    if(parsedToken.getType() == 4) {
      text.setText("", null);
      return  text;
    }
    // Skip ahead to the first element that is not the TEXT element itself, or to the TEXT end.
    while(!(((parsedToken.getType() == 1 
        || parsedToken.getType() == 4) 
        && !parsedToken.getName().equals("TEXT"))
        || (parsedToken.getType() == 3 && "TEXT".equals(parsedToken.getName())))) {
      parsedToken = in.next();
      if(parsedToken == null) {
        return  null;
      }
    }
    // Created here so text before the first P or H does not hit a null buffer. That text is
    // dropped when P or H opens.
    compiledString = new StringBuffer();

    while(!(parsedToken.getName() != null && parsedToken.getName().equals("TEXT") 
            && parsedToken.getType() == 3)) {
      if((parsedToken.getType() == 1 
          || parsedToken.getType() == 4) 
          && parsedToken.getName().equals("P")) {
        // P may also be type 4. That form resets the buffer but has no closing token, so it adds
        // no item.
        headerParseMode = 0;
        styleId = (String) parsedToken.getAttributes().get("STYLEID");
        align = (String) parsedToken.getAttributes().get("ALIGN");
        if(align != null) {
          align = align.toUpperCase();
        }
        compiledString = new StringBuffer();
        
      } else if(parsedToken.getType() == 1 
          && parsedToken.getName().equals("H")) {
        headerParseMode = 1;
        styleId = (String) parsedToken.getAttributes().get("STYLEID");
        compiledString = new StringBuffer();
        align = (String) parsedToken.getAttributes().get("ALIGN");
        if(align != null) {
          align = align.toUpperCase();
        }
        
      } else if(parsedToken.getType() == 1 
          && parsedToken.getName().equals("S")) {
        
      } else if(parsedToken.getType() == 2) {
          // S start and end tokens are ignored, so their text joins the surrounding paragraph.
          String theText = parsedToken.getText();
          if(theText != null) {
            compiledString.append(theText);
          }
      } else if(parsedToken.getType() == 4 
              && parsedToken.getName().equals("BR")) {
          compiledString.append("\n");
      } else if((parsedToken.getType() == 3) 
          && parsedToken.getName().equals("S")) {
        
      } else if((parsedToken.getType() == 3) 
          && (parsedToken.getName().equals("P") 
              || parsedToken.getName().equals("H"))) {
        // headerParseMode is 1 after H and 0 after P.
        TextItem newItem = new TextItem(compiledString.toString(), 
            headerParseMode, styleId);
        // Without ALIGN, setAlignment is not called. Any value other than R or C means left.
        if(align != null) {
          if(align.equals("R")) {
            newItem.setAlignment(Graphics.RIGHT | Graphics.TOP);
          } else if(align.equals("C")) {
            newItem.setAlignment(Graphics.HCENTER | Graphics.TOP);
          } else {
            newItem.setAlignment(Graphics.LEFT | Graphics.TOP);
          }
        }
        text.addItem(newItem);
        compiledString = new StringBuffer();
      }
      parsedToken = in.next();
      if(parsedToken == null) {
        return  null;
      }
    }
    return  text;
  }
  
}
