/*
 * Builds a Template from a token stream read through XmlReader. parseTemplate skips tokens up to a
 * type 1 TEMPLATE token, then hands LAYOUT sections to parseLayout and BASESLIDE sections to
 * parseBaseSlide. Both work on one shared Layout: the first adds PaintRegion objects, and the
 * second finds them by REGIONID and fills them with images, text panels, text inputs and image
 * buttons. For the base slide to find its regions, the LAYOUT section must come before it. A
 * failure in either section, or the stream ending before a type 3 TEMPLATE token, makes the result
 * null.
 */
package com.nokia.mid.appl.vira;

/**
 * <p>
 * This class contains methods to parse a template from XML stream.
 * <p>
 * All methods are contained in singleton instance of this class.
 */

public final class TemplateParser 
{
      
    /**
     * Singleton instance of the TemplateParser. 
     */
    private static TemplateParser instance = null;
    
    /**
     * Private constructor for the TemplateParser. 
     */
    private TemplateParser() {
    }


    /**
     * Static method to get a singleton instance of TemplateParser class. 
     * 
     * @return Static instance of the TemplateParser class.
     */
    public static final TemplateParser getInstance() {
        if(instance == null){
            instance = new TemplateParser();
        } 
        return instance;
    }
    
  /**
   * Parses template from XML-stream.
   */
  public final synchronized Template parseTemplate(XmlReader in, ImageLoader loader) {
    // Collects regions from every LAYOUT section; BASESLIDE sections look regions up here.
    Layout layout = new Layout(); 
    XmlToken parsedToken = null;
    parsedToken = in.next();
    if(parsedToken == null) {
      return  null;
    } 
    // Tokens before the first type 1 TEMPLATE token are skipped. Only that first template is
    // parsed, since the inner loop always returns.
    while(parsedToken != null) {
      if(parsedToken.getType() == 1 
          && parsedToken.getName().equals("TEMPLATE") ) {
         parsedToken = in.next();
         while(parsedToken != null) {
          if((parsedToken.getType() == 3)
              && parsedToken.getName().equals("TEMPLATE")) {
            // Only a type 3 TEMPLATE token produces a result; tokens other than LAYOUT and
            // BASESLIDE are ignored.
            return new Template(layout);
          } else if((parsedToken.getType() == 1)
              && parsedToken.getName().equals("LAYOUT")) {
            if(!parseLayout(parsedToken, in, layout)) {
              return null;
            }
          } else if((parsedToken.getType() == 1)
              && parsedToken.getName().equals("BASESLIDE")) {
            if(!parseBaseSlide(in, layout, loader)) {
              return null;
            }
          }
          parsedToken = in.next();
        }
        // The stream ended inside the template.
        return null;
      }
      parsedToken = in.next();
    }
    return null;
  }
  
  
  /**
   * Parses the layout of the template from XML-stream.
   */
  private boolean parseLayout(XmlToken token, XmlReader in, Layout layout) {
    // Returns true only at a type 3 LAYOUT token. The LAYOUT token must carry numeric HEIGHT and
    // WIDTH, while TOP, LEFT and STYLEID are optional, and a bad number in any of them fails the
    // whole template.
    XmlToken parsedToken = null;
    // The next token is read before the attributes are checked and is then handled by the loop
    // below, so a REGION right after LAYOUT is not lost.
    parsedToken = in.next();
    if(parsedToken == null) {
      return  false;
    }
    if(token.getAttributes().get("HEIGHT") != null
        && token.getAttributes().get("WIDTH") != null) {

      try {
        // setSize takes height first, then width.
        layout.setSize(
            Integer.parseInt((String) token.getAttributes().get("HEIGHT")),
            Integer.parseInt((String) token.getAttributes().get("WIDTH")));
      } catch(NumberFormatException e) {
        return false;
      }

      if(token.getAttributes().get("TOP") != null) {
        try {
          layout.setTop(Integer.parseInt((String) token.getAttributes().get("TOP")));
        } catch(NumberFormatException e) {
          return false;
        }
      }
      if(token.getAttributes().get("LEFT") != null) {
        try {
          layout.setLeft(Integer.parseInt((String) token.getAttributes().get("LEFT")));
        } catch(NumberFormatException e) {
          return false;
        }
      }
      if(token.getAttributes().get("STYLEID") != null) {
        layout.setStyleId((String) token.getAttributes().get("STYLEID"));
      }
    } else {
      return  false;
    }
    while(parsedToken != null) {
      if(parsedToken.getType() == 3
          && parsedToken.getName().equals("LAYOUT")) {
        return  true;
      } else if((parsedToken.getType() == 1 
                || parsedToken.getType() == 4) 
                && parsedToken.getName().equals("REGION") ) {
        
        PaintRegion newRegion = null;
        String id = null;
        int top = 0;
        int left = 0; 
        int height = 0; 
        int width = 0; 
        int zIndex = 0; 
        String styleId = null;
        
        id = (String) parsedToken.getAttributes().get("ID");
        styleId = (String) parsedToken.getAttributes().get("STYLEID");
        
        if(id == null) {
          return false;
        }
        
        // Integer.parseInt throws NumberFormatException on a missing (null) attribute as well as
        // on bad text, so all five numbers are required. Example: ID=r1 TOP=0 LEFT=0 HEIGHT=20
        // WIDTH=100 with no Z-INDEX fails the layout.
        try {
          top = Integer.parseInt((String)parsedToken.getAttributes().get("TOP"));
          left = Integer.parseInt((String)parsedToken.getAttributes().get("LEFT"));
          height = Integer.parseInt((String)parsedToken.getAttributes().get("HEIGHT"));
          width = Integer.parseInt((String)parsedToken.getAttributes().get("WIDTH"));
          zIndex = Integer.parseInt((String)parsedToken.getAttributes().get("Z-INDEX"));
        } catch(NumberFormatException e) {
          return false;
        }
        
        // Visibility does not come from the region: when string 42 is N in either case, every
        // region is created hidden.
        boolean visible = true;
        if(Strings.get(42).toUpperCase().equals("N")) {
          visible = false;
        }
        
        newRegion = new PaintRegion(id, top, left, width, height, zIndex, visible);
        
        if(styleId != null) {
          newRegion.setStyleName(styleId);
        }
        
        layout.addRegion(newRegion);
              
      }
      parsedToken = in.next();
    } 
    // The stream ended before the type 3 LAYOUT token.
    return  false;
  }
  
  
  /**
   * Parses the baseslide of the template from XML-stream.
   */
  private boolean parseBaseSlide(XmlReader in, Layout layout, ImageLoader loader)  {
    // Runs until a type 3 BASESLIDE token and returns false if the stream ends first. Each element
    // token with a REGIONID is matched to a region added by parseLayout and sets that region's
    // drawable; element names not handled here are ignored.
    XmlToken parsedToken = null;
    parsedToken = in.next();
    if(parsedToken == null) {
      return  false;
    }
    PaintRegion currentRegion = null;
    String currentRegionId = null;
    while(!((parsedToken.getType() == 3)
        && parsedToken.getName().equals("BASESLIDE")) ) {
      // Reset on every token so a region found for one element never carries over to the next.
      currentRegion = null;
      currentRegionId = null;
      if(parsedToken.getType() == 1 
          || parsedToken.getType() == 4) {
        currentRegionId = (String) parsedToken.getAttributes().get("REGIONID");
        if(currentRegionId != null) {
          currentRegion = layout.getRegion(currentRegionId);
          // Only this opening token is skipped; tokens inside such an element are read in later
          // passes and ignored unless their names are handled here.
          if(currentRegion == null) {
             // Elements for unknown regions are skipped.
             parsedToken = in.next();
             if(parsedToken == null) {
               return false;
             }
             continue;
          }
        }
        if(parsedToken.getName().equals("IMG")) {

          String name = (String) parsedToken.getAttributes().get("SRC");
          if(currentRegionId != null && name != null && currentRegion != null) {
            ImageComponent image = loader.loadImage(name);
            if(image == null) {
              return  false;
            }
            currentRegion.setDrawable(image);
          } else {
            return  false;
          }
        } else if(parsedToken.getName().equals("TEXT")) {
          // The TEXT token is put back so TextParser reads the whole element itself. Parsing comes
          // before the region check, so a TEXT without a known region still consumes its tokens
          // and then fails the base slide.
          in.unread(parsedToken);
          TextPanel panel = null;
          panel = TextParser.getInstance().parseText(in);
          if(panel == null) {
            return false;
          }
          if(currentRegion == null) {
            return false;
          }
          currentRegion.setDrawable(panel);
    
        } else if(parsedToken.getName().equals("TEXTREF")) {
          TextPanel panel = null;
          String name = (String) parsedToken.getAttributes().get("SRC");
          if(currentRegionId != null && name != null && currentRegion != null) {
            // Unlike TEXT, the panel comes from the loader by its SRC name.
            panel = loader.loadTextPanel(name);
            if(panel == null) {
              return false;
            }
            currentRegion.setDrawable(panel);
          } else {
            return  false;
          }
          
        } else if(parsedToken.getName().equals("TEXTINPUT")) {
          // Put back so TextInputParser also sees the TEXTINPUT token.
          in.unread(parsedToken);
          BorderedItem panel = null;
          panel = TextInputParser.getInstance().parseTextInput(in);
          if(panel == null) {
            return false;
          }
          if(currentRegion == null) {
            return false;
          }
          currentRegion.setDrawable(panel);
          
        } else if(parsedToken.getName().equals("IMGBUTTON")) {
          // All three images are requested before any check. The button is built only when ID and
          // every image are present, and a missing region fails only after the button is built.
          String upImgName = (String) parsedToken.getAttributes().get("UPIMG");
          ImageComponent upImage = loader.loadImage(upImgName);
          String downImgName = (String) parsedToken.getAttributes().get("DOWNIMG");
          ImageComponent downImage = loader.loadImage(downImgName);
          String selectedImgName = (String) parsedToken.getAttributes().get("SELECTEDIMG");
          ImageComponent selectedImage = loader.loadImage(selectedImgName);
          String id = (String) parsedToken.getAttributes().get("ID");
          if (id != null && upImage != null && downImage != null && selectedImage != null) {
            ImageButton button = new ImageButton(id, upImage, downImage, selectedImage);
            if(currentRegion == null) {
              return false;
            }
            currentRegion.setDrawable(button);
          } else {
            return false;
          }
        }
      }
      parsedToken = in.next();
      if(parsedToken == null) {
        return false;
      }      
    }
    return true;
  }
  
}
