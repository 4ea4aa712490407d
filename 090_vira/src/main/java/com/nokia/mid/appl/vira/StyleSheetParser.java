/*
 * Builds a ThemeRegistry from a tag token stream: STYLESHEET holds TEXT sections that yield
 * StyledLabel entries and AREA sections that yield Item2 entries. The parser is a lazily created
 * singleton with no state. The section methods read from the same ResponseParser, and each
 * consumes tokens through its own end tag, so parse resumes right after it. Any bad input makes
 * parse return null and drops the entries built so far: a missing ID, a colour that is not hex, or
 * tokens running out before a closing tag.
 */
package com.nokia.mid.appl.vira;

public class StyleSheetParser
{
  private static StyleSheetParser instance = null;
  
  private StyleSheetParser() {}
  
  public static StyleSheetParser getInstance()
  {
    if (instance == null) {
      instance = new StyleSheetParser();
    }
    return instance;
  }
  
  // Token types: 1 = start tag, 3 = end tag, 4 = empty tag
  public ThemeRegistry parse(ResponseParser parser)
  {
    ThemeRegistry registry = new ThemeRegistry();
    Element2 element = parser.nextToken();
    if (element == null) {
      return null;
    }
    // Skipping stops at the first start tag of any name, or at any token named STYLESHEET. That
    // token is the first one the loop below examines.
    while ((element.getType() != 1) && (!"STYLESHEET".equals(element.getName())))
    {
      element = parser.nextToken();
      if (element == null) {
        return null;
      }
    }
    do
    {
      // Only the STYLESHEET end tag ends parsing successfully. Tokens other than TEXT or AREA
      // start tags are ignored.
      if ((element.getType() == 3) && (element.getName().equals("STYLESHEET"))) {
        return registry;
      }
      if (element.getType() == 1) {
        if (element.getName().equals("TEXT"))
        {
          if (!parseText(parser, registry)) {
            return null;
          }
        }
        else if ((element.getName().equals("AREA")) && (!parseArea(parser, registry))) {
          return null;
        }
      }
      element = parser.nextToken();
    } while (element != null);
    // Tokens ran out before the STYLESHEET end tag.
    return null;
  }
  
  private boolean parseArea(ResponseParser parser, ThemeRegistry registry)
  {
    Element2 element = parser.nextToken();
    if (element == null) {
      return false;
    }
    for (;;)
    {
      if ((element.getType() == 3) && (element.getName().equals("AREA"))) {
        return true;
      }
      // Start and empty tags both count, and other names inside the area are skipped. A section
      // without an ID makes the whole parse fail.
      if (((element.getType() == 1) || (element.getType() == 4)) && ((element.getName().equals("LAYOUT")) || (element.getName().equals("REGION"))))
      {
        String id = (String)element.getAttributes().get("ID");
        if (id == null) {
          return false;
        }
        Item2 area = new Item2(id);
        String bgColor = (String)element.getAttributes().get("BG-COLOR");
        if (bgColor != null) {
          try
          {
            // The first two characters are dropped and the rest read as hex. For example,
            // "0x336699" becomes "336699", which is 3368601.
            area.setBackgroundColor(Integer.parseInt(bgColor.substring(2), 16));
          }
          catch (NumberFormatException invalidColor)
          {
            return false;
          }
        } else if (element.getName().equals("REGION")) {
          area.setTransparent(true);
        }
        // LAYOUT entries go to putStyle and REGION entries to putFallbackStyle.
        if (element.getName().equals("LAYOUT")) {
          registry.putStyle(area);
        } else {
          registry.putFallbackStyle(area);
        }
      }
      element = parser.nextToken();
      if (element == null) {
        break;
      }
    }
    // Reached only when tokens run out before the AREA end tag.
    return false;
  }
  
  private boolean parseText(ResponseParser parser, ThemeRegistry registry)
  {
    Element2 element = parser.nextToken();
    if (element == null) {
      return false;
    }
    for (;;)
    {
      if ((element.getType() == 3) && (element.getName().equals("TEXT"))) {
        return true;
      }
      if (((element.getType() == 1) || (element.getType() == 4)) && ((element.getName().equals("P")) || (element.getName().equals("H"))))
      {
        String id = (String)element.getAttributes().get("ID");
        if (id == null) {
          return false;
        }
        StyledLabel label;
        // H builds the label with first argument 1 and P with 0.
        if (element.getName().equals("H")) {
          label = new StyledLabel(1, id);
        } else {
          label = new StyledLabel(0, id);
        }
        String fontFace = (String)element.getAttributes().get("FONTFACE");
        // Attribute values are upper-cased before comparison, so "tt" matches "TT". A value that
        // is not recognised leaves that setting of the label untouched.
        if ((fontFace != null) && (fontFace.toUpperCase().equals("TT"))) {
          label.setFace(32);
        }
        String fontStyle = (String)element.getAttributes().get("FONTSTYLE");
        if (fontStyle != null)
        {
          fontStyle = fontStyle.toUpperCase();
          if (fontStyle.equals("I")) {
            label.setStyle(2);
          } else if (fontStyle.equals("B")) {
            label.setStyle(1);
          } else if (fontStyle.equals("P")) {
            label.setStyle(0);
          }
        }
        String fontSize = (String)element.getAttributes().get("FONTSIZE");
        if (fontSize != null)
        {
          fontSize = fontSize.toUpperCase();
          if (fontSize.equals("S")) {
            label.setSize(8);
          } else if (fontSize.equals("L")) {
            label.setSize(16);
          } else if (fontSize.equals("M")) {
            label.setSize(0);
          }
        }
        String fontColor = (String)element.getAttributes().get("FONTCOLOR");
        if (fontColor != null) {
          try
          {
            // Same prefix-dropping hex rule as BG-COLOR. A value that fails to parse aborts the
            // whole parse.
            label.setColor(Integer.parseInt(fontColor.substring(2), 16));
          }
          catch (NumberFormatException invalidColor)
          {
            return false;
          }
        }
        String align = (String)element.getAttributes().get("ALIGN");
        if (align != null)
        {
          align = align.toUpperCase();
          // R maps to 8 and C to 1. Any other value, "L" included, sets nothing.
          if (align.equals("R")) {
            label.setAnchor(8);
          } else if (align.equals("C")) {
            label.setAnchor(1);
          }
        }
        registry.putPalette(label);
      }
      element = parser.nextToken();
      if (element == null) {
        return false;
      }
    }
  }
}
