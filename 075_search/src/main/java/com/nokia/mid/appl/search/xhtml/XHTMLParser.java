package com.nokia.mid.appl.search.xhtml;

import com.nokia.mid.appl.search.util.TextElement;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Вспомогательный класс для разбора специальных HTML тегов в тексте
 */
public class XHTMLParser {

  /**
   * Parallel to plainCharacters: the entry at index i is replaced by the character at the same
   * index.
   */
  private static String escapedEntities[] = {"&lt;", "&gt;", "&amp;"};
  private static String plainCharacters[] = { "<", ">", "&" };

    /**
     * Функция разбора заданного текста на отдельные строки с разным видом шрифта
     * в зависимости от заданных тегов
     * @param text строка, которую надо разобрать
     * @param originalFont шрифт, который надо применять если не изменён тегом
     * @return массив текстовых элементов
     */
  public static TextElement[] parseTags(String text, Font originalFont) {
       // Null or empty text returns null rather than an empty array, so callers must check for
       // null.
       if (text == null || text.equals("")) {
           return null;
       }
       // Entities are decoded before splitting, so an escaped &lt;b&gt; becomes <b> and also
       // changes the font.
       text = unescapeXml(text);

        Vector itemVector = new Vector();
        Font font = originalFont;
        String token;
        Vector atoms = new Vector();

        // Tags toggle styles by XOR, so a tag for a style the base font already has would switch
        // it off; such tags are dropped first. originalFont must not be null.
        if (font.isBold()) {
            text = TextWrapUtil.removeText(text, "<b>", true, true);
            text = TextWrapUtil.removeText(text, "</b>", true, true);
        }
        if (font.isItalic()) {
            text = TextWrapUtil.removeText(text, "<i>", true, true);
            text = TextWrapUtil.removeText(text, "</i>", true, true);
        }
        if (font.isUnderlined()) {
            text = TextWrapUtil.removeText(text, "<u>", true, true);
            text = TextWrapUtil.removeText(text, "</u>", true, true);
        }
        
        atoms.addElement(text);

        atoms = splitOnTag(atoms, XHTMLConstants.BOLD_START_TAG);
        atoms = splitOnTag(atoms, XHTMLConstants.BOLD_END_TAG);
        atoms = splitOnTag(atoms, XHTMLConstants.ITALIC_START_TAG);
        atoms = splitOnTag(atoms, XHTMLConstants.ITALIC_END_TAG);
        atoms = splitOnTag(atoms, XHTMLConstants.UNDERLINED_START_TAG);
        atoms = splitOnTag(atoms, XHTMLConstants.UNDERLINED_END_TAG);

        for (int i = 0; i < atoms.size(); i++) {
            token = (String) atoms.elementAt(i);

            if (token.equals(XHTMLConstants.BOLD_START_TAG) || token.equals(XHTMLConstants.BOLD_END_TAG)) {
                // Start and end tags flip the same bit, so repeated tags alternate: <b><b>x gives
                // x without bold.
                font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_BOLD, font.getSize());
            } else if (token.equals(XHTMLConstants.ITALIC_START_TAG)
                    || token.equals(XHTMLConstants.ITALIC_END_TAG)) {
                font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_ITALIC,
                        font.getSize());
            } else if (token.equals(XHTMLConstants.UNDERLINED_START_TAG)
                    || token.equals(XHTMLConstants.UNDERLINED_END_TAG)) {
                font = Font.getFont(font.getFace(), font.getStyle() ^ Font.STYLE_UNDERLINED,
                        font.getSize());
            } else {
                // Tag not found. String is part of the output.
                itemVector.addElement(
                        new TextElement(token, font));
            }
        }
        System.gc();

        TextElement[] items;
        // Text made only of tags gives an empty array, not null.
        items = new TextElement[itemVector.size()];
        itemVector.copyInto(items);
        
        return items;
    }

    /**
     * Функция разделения заданного массива строк относительно заданного тега.
     * Каждое вхождение тега становится отдельной строкой результата.
     * @param currentAtoms массив строк, который надо разделить
     * @param tag тег, по которому надо разделить
     * @return вектор строк, разделённых относительно заданного тега
     */
    private static Vector splitOnTag(Vector currentAtoms, String tag) {

        String currentAtom;
        int i;
        int index;
        int prevIndex;
        // The tag must not be empty: indexOf of an empty string matches at prevIndex, which never
        // advances, so the loop would not end.
        int tagLength = tag.length();
        Vector newAtoms = new Vector();

        for (i = 0; i < currentAtoms.size(); i++) {
            currentAtom = (String) currentAtoms.elementAt(i);
            prevIndex = 0;
            // Matching ignores case, but pieces are cut from the original atom and keep their
            // case. For "a<B>c" and tag "<b>" the result is "a", "<b>", "c".
            index = currentAtom.toLowerCase().indexOf(tag);
           
          while (index!=-1) {
            if (index > prevIndex) {
              newAtoms.addElement(currentAtom.substring(prevIndex, index));
            }
            prevIndex = index + tagLength;
            // The constant tag is stored, not the matched text, so "<B>" comes out as "<b>" and
            // equals the constants parseTags compares against.
            newAtoms.addElement(tag);
            index = currentAtom.toLowerCase().indexOf(tag, prevIndex);
          }
          // keep the text after the last tag, or the whole atom if no tag was found
          if (prevIndex < currentAtom.length()) {
             newAtoms.addElement(currentAtom.substring(prevIndex));
          }
        } // for countAtoms

        return newAtoms;
    } // splitOnTag()
    
    /**  
     * Replaces the XML entities &amp;amp;, &amp;lt; and &amp;gt; with their plain characters.
     *
     * @param text is a string that must be unescaped 
     * @return unescaped string
     */
    private static String unescapeXml(String text) {
        if (text == null) return null;
        
        for (int i = 0; i < escapedEntities.length; i++) {
            text = TextWrapUtil.replaceText(text, escapedEntities[i], plainCharacters[i], true, true);            
        }
        return text;
    }
} // class XHTMLParser
