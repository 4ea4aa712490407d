/*
 * Builds search plugins and their UI component trees from plugin XML, plus a few standalone scans
 * of the same XML. fetchPlugin reads the id and version by plain string search and reuses a cached
 * MSPlugin for that pair. Otherwise it parses the localization view into UiTexts, rewinds the
 * stream, and has ViewParser fill four MSUIImage roots through one shared parser. ViewParser
 * relies on the helpers here (setcommon, addImageToView, createImageComponent), which turn the
 * current element's attributes into component settings and record data references on the plugin.
 * The static pluginCache and the UiTexts singleton are the state shared between calls.
 */
package com.nokia.mid.appl.search.xmlparser;

import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.c2a.C2AParser;
import com.nokia.mid.appl.search.cm.Country;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.PluginStore;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.ResultParser;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUIContact;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUILink;
import com.nokia.mid.appl.search.ui.MSUIText;
import com.nokia.mid.appl.search.ui.MSUITitleComponent;
import com.nokia.mid.appl.search.util.Debug;
import com.nokia.mid.appl.search.util.ImageFetcher;
import com.nokia.mid.appl.search.util.SystemLocals;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

// Common parsing methods shared by the plugin parsers
public class MSPluginXMLParser {
    private static final Debug log = new Debug("MSPluginXMLParser");

    // title, search, result, single result and localization views
    public final static String[] views = {"N", "F", "G", "E", "O"};
    // Shared plugin cache. This allow multiple entry point or classifier plugins
    // to use single instance of one plugin.
    static Hashtable pluginCache = new Hashtable(20);

    /**
     * Escapes every '&', e.g. "a&b&c" becomes "a&amp;b&amp;c". Null returns null.
     */
    public static String reFormat(String in) {
        if (in == null) return null;

        String rest = in;
        StringBuffer out = new StringBuffer(in.length());
        int index;
        // Each pass copies the text before the first remaining '&', appends the entity and keeps
        // only the text after it. For "a&b" the first pass gives out="a&amp;" and rest="b", and
        // the final append adds "b". An input that already holds "&amp;" becomes "&amp;amp;".
        while ((index = rest.indexOf('&')) >= 0) {
            out.append(rest.substring(0, index));
            out.append("&amp;");
            rest = rest.substring(index+1);
        }
        out.append(rest);
        return out.toString();
    }

    /**
     * Passing null as the encoding leaves kXML to detect the encoding from the stream. A setInput
     * failure is only printed, and the parser is still returned.
     */
    public static KXmlParser getParser(InputStream in) {
        KXmlParser parser = new KXmlParser();
        try {
            parser.setInput(in, null);
        } catch (Exception e) {e.printStackTrace();
        }
        return parser;
    }

    /**
     * Walks every start tag and prefetches remote images for elements a0, n and cb, returning a
     * table from URL to fetched bytes. The ba and O subtrees are skipped whole, so image tags
     * inside them are not visited. Any exception ends the walk, and the entries collected so far
     * are still returned.
     */
    public static Hashtable parseImages(byte[] xmlBytes) {
        Hashtable images = new Hashtable();
        ByteArrayInputStream bais = new ByteArrayInputStream(xmlBytes);
        KXmlParser parser = getParser(bais);
        try {
            int next;
            String name;
            while((next = parser.next()) != XmlPullParser.END_DOCUMENT){
                if(next == XmlPullParser.START_TAG){
                    name = parser.getName();
                    if ( name.equals("a0") || name.equals("n") || name.equals("cb") ) {
                        // check does this image point to local or external file
                        String imageUrl = parser.getAttributeValue(null,"B");
                        // local files starts with '/' so we will fetch only images directed from remote servers
                        if ((imageUrl != null) && (imageUrl.charAt(0) != '/')) {
                            // fetchImageBytes runs once per matching element. A URL that appears
                            // twice is fetched twice, and its second result replaces the first in
                            // the table.
                            byte[] imageBytes = ImageFetcher.fetchImageBytes(imageUrl);
                            images.put(imageUrl, imageBytes);
                        }
                    } else if ( name.equals("ba") || name.equals("O") ) {
                        // these subtrees are not searched for images
                        parser.skipSubTree();
                    }
                }
            }
        } catch (Exception e) {log.println("PluginStore: Image parsing error");
        } finally {
            // Closing in finally releases the stream whether the walk ended normally or through
            // the catch.
            try{
                bais.close();
            } catch(IOException ioe){ioe.printStackTrace();}
        }
        return images;
    }
    public static String parsePluginId(byte[] xmlByteData){
        // The id is lowercased so that cache keys and localization prefixes do not depend on the
        // case used in the XML: "<K>News</K>" gives "news". A missing K element yields "" rather
        // than null.
        return extractTagValue(xmlByteData, "K").toLowerCase();
    }
    public static String parsePluginCategory(byte[] xmlByteData){
        return extractTagValue(xmlByteData, "P");
    }
    /**
     * Returns the id (lowercased), the D value (read as the version elsewhere) and the P value
     * (the category), in that order. Each entry comes from a separate full scan of the bytes, and
     * a missing element gives "" in its slot.
     */
    public String[] parserBasicPluginInfo(byte[] xmlByteData){
        String[] pluginBasicInfo = new String[3];
        String[] elementName = {"K", "D", "P"};
        for(int i = 0; i < elementName.length;i++){
            pluginBasicInfo[i] = extractTagValue(xmlByteData, elementName[i]) ;
            if (i == 0) {
                pluginBasicInfo[i] = pluginBasicInfo[i].toLowerCase();
            }
        }
        return pluginBasicInfo;
    }

    /**
     * Uses plain text search rather than XML parsing: it finds the first occurrence of '<' plus
     * the name, then takes the text between the next '>' and the following '<'. For
     * "<x><K>Foo</K>" it returns "Foo". The bytes are decoded with the platform default encoding,
     * and no match returns "".
     */
    private static String extractTagValue(byte[] xmlByteData, String elementName){
        String value = "";
        String xmlString = new String(xmlByteData);
        int index = xmlString.indexOf("<" + elementName);
        if(index != -1){
            int startIndex = xmlString.indexOf(">", index)+1;
            int endIndex = xmlString.indexOf("<", startIndex);
            value = xmlString.substring(startIndex, endIndex);
        }
        return value;
    }
    public static String parsePluginVersion(byte[] xmlByteData){
        return extractTagValue(xmlByteData, "D");
    }
    
    /**
     * Reads localized strings from the XML into UiTexts under keyPrefix + key. For each l element
     * (key in z), the h children are checked: an h whose m equals the phone locale is stored at
     * once. An h whose m equals the default locale from O's a2 is kept as a fallback and stored
     * when the l closes. Example: phone "en-US", a2="en", and h entries m="fi" and m="en" give the
     * "en" text. Every exception is swallowed, so texts stored before a failure remain.
     */
    public static void parseLocalizationText(String[] views, String view, KXmlParser parser, String keyPrefix){
        String systemLocal = System.getProperty("microedition.locale");
        String defaultLocal = null; 
         
        try{
            int next;
            String tagName;
            String key = null;
            String localizedText;

            while((next = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // TEXT events have no element name, so they are skipped before getName is used.
                if (next == XmlPullParser.TEXT) continue;
                tagName = parser.getName();
                // Depth 2 means direct children of the root element. Any child other than O is
                // skipped as a whole subtree, so only the localization block is searched.
                if (next == XmlPullParser.START_TAG && parser.getDepth() == 2 && !tagName.equalsIgnoreCase("O")) {
                    // ignore other element than localization
                    parser.skipSubTree();    
                    continue;
                }
                // Leave when the end of the view is detected
                if ((tagName.equals(view) || tagName.equals("L")) && (next == XmlPullParser.END_TAG)) {
                    break;
                }
                
                if ((tagName.equals("O")) && next == XmlPullParser.START_TAG) {
                    // The default locale must be read from O before its l children, because the
                    // fallback comparison uses it.
                    defaultLocal = parser.getAttributeValue(null, "a2");
                }
                if (tagName.equals("l") && next == XmlPullParser.START_TAG) {
                    key = parser.getAttributeValue(null, "z");
                    boolean done = false;
                    localizedText = null;
                    // Once the phone locale matches, this loop exits at once. The rest of that l's
                    // children are then read by the outer loop, which ignores h tags, so a later h
                    // cannot overwrite the match.
                    while (!done) {
                        next = parser.next();
                        if (next == XmlPullParser.TEXT) continue;
                        // Reaching the end of the document returns without storing any pending
                        // default-locale text.
                        if (next == XmlPullParser.END_DOCUMENT) return;
                        tagName = parser.getName();

                        // An end of the view or of L inside an l also leaves this loop without
                        // storing the fallback text.
                        if ((tagName.equals(view) || tagName.equals("L")) && (next == XmlPullParser.END_TAG)) break; 
                        if (tagName.equals("h") && next == XmlPullParser.START_TAG) {
                            String atributeValue = parser.getAttributeValue(null,"m");
                            if (atributeValue.equals(systemLocal)) {
                                localizedText = parser.getAttributeValue(null,"k");
                                UiTexts.getInstance().setLocalizedText(keyPrefix+key, localizedText);
                                // default local language is not needed anymore if we found language
                                // which mach user's phone language
                                done = true;
                            } else if (atributeValue.equals(defaultLocal)) {
                                localizedText = parser.getAttributeValue(null,"k");
                            }
                        } else if (tagName.equals("l") && next == 3) {
                            if (localizedText != null && !done) {
                                UiTexts.getInstance().setLocalizedText(keyPrefix+key, localizedText);
                            }
                            done = true;
                        }
                    }
                }
            } //while end
        }
        catch(Exception ex){
        }
    }
    /**
     * Returns a fully parsed plugin for the XML text, or null if anything throws; nothing is
     * cached in that case. The id and version come from string scans of data.getBytes(), and a
     * cache hit returns the shared instance without any parsing. For a miss, localization is
     * parsed first, the stream is rewound, and a new parser runs over views 0 to 3. The result is
     * cached under id_version.
     */
    public static MSPlugin fetchPlugin(String data, int index){
        // Check if plugin already exists in plugin cache and return it if it does.
        String theID = parsePluginId(data.getBytes());
        String theVersion = parsePluginVersion(data.getBytes());
        boolean isExist = false;
        String encodingName = null;
        // An id of "category" skips the cache lookup and switches decoding to UTF-8. Such a plugin
        // is still stored in the cache at the end, but the lookup never reads it back.
        if(theID.equals("category") == false){
            isExist = pluginCache.containsKey(theID + "_" + theVersion);
        }else{
            // category plugins are read as UTF-8 and are not taken from the cache
            encodingName = "UTF-8";
        }
        if (isExist == true) return (MSPlugin) pluginCache.get(theID + "_" + theVersion);
        MSPlugin plugin = new MSPlugin();
        plugin.xmlData = data;

        InputStream plgInputStream = null;
        KXmlParser parser = null;

        try{
            if(encodingName == null){
                plgInputStream = new ByteArrayInputStream(data.getBytes());
            }else{
                plgInputStream = new ByteArrayInputStream(data.getBytes(encodingName));
            }
            
            // At first get localization text
            parser = new KXmlParser();
            parser.setInput(plgInputStream, null);
            // views[4] is the localization view. Its texts go into UiTexts prefixed with the
            // lowercased plugin id.
            parseLocalizationText(views, views[4], parser, theID);
            // The localization pass consumed the stream. reset on a ByteArrayInputStream with no
            // mark returns to the start, so the second parser reads the same XML from its
            // beginning.
            plgInputStream.reset();
            // And then others view
            parser = new KXmlParser();
            parser.setInput(plgInputStream, null);
            // The same parser is handed to each fetchViewInto call, so each call starts where the
            // previous one left off. The four roots are created in views order: N, F, G, E.
            for(int i = 0 ; i < views.length - 1; i++){
                MSUIImage uiImage;
                switch(i){
                    case 0:
                        uiImage = plugin.mainView = new MSUIImage();
                        break;
                    case 1:
                        uiImage = plugin.searchView = new MSUIImage();
                        break;
                    case 2:
                        uiImage = plugin.resultView = new MSUIImage();
                        break;
                    case 3:
                        uiImage = plugin.singleResult = new MSUIImage();
                        break;
                    default:
                        continue; // invalid view
                }
                fetchViewInto(views, views[i], plugin, uiImage, parser);
            }

            plgInputStream.close();
            // The cache is filled only after all four views have been parsed and the stream
            // closed, so a failure part way leaves no half-built entry.
            pluginCache.put(theID + "_" + theVersion, plugin);
        } catch(Exception e){
            log.printStackTrace(e);
            return null;
        }
        return plugin;
    }

    /**
     * Matches the words large, small and medium in any case to the MIDP Font size constants. Any
     * other text must be a decimal integer, and a non-number throws NumberFormatException, which
     * setcommon catches before the component is attached.
     */
    private static int parseFontSize(String size){
        size = size.toLowerCase();
        if(size.equals("large")){
            return Font.SIZE_LARGE;
        }else if(size.equals("small")){
            return Font.SIZE_SMALL;
        }else if(size.equals("medium")){
            return Font.SIZE_MEDIUM;
        }else{
            return Integer.parseInt(size);
        }
    }

    /**
     * Parses a font style from a single digit or from style words.
     * @param style
     * @return
     */
    private static int parseFontStyle(String style){
        int fontStyle = Font.STYLE_PLAIN;
        // a single digit is taken as the numeric style
        try {
            if (style != null && style.length() == 1 && Character.isDigit(style.charAt(0))) {
                return Integer.parseInt(style);
            }
        } catch (Exception e) {
        }
        if (style.indexOf("plain") != -1) {
            fontStyle += Font.STYLE_PLAIN;
        }
        if (style.indexOf("bold") != -1) {
            fontStyle += Font.STYLE_BOLD;
        }
        if (style.indexOf("italic") != -1) {
            fontStyle += Font.STYLE_ITALIC;
        }
        if (style.indexOf("underlined") != -1){
            fontStyle += Font.STYLE_UNDERLINED;
        }

        return fontStyle;
    }

    /**
     * True when the style text contains "lineafter" anywhere, such as "bold lineafter". The same
     * text is also read by parseFontStyle.
     */
    public static boolean addLineAfter(String fontStyle){
        if (fontStyle.indexOf("lineafter") != -1) {
            return true;
        } else {
            return false;
        }
    }    
    
    /**
     * True when "linebefore" appears anywhere in the style text. It is checked separately, so a
     * text may ask for lines both before and after.
     */
    public static boolean addLineBefore(String fontStyle){
        if (fontStyle.indexOf("linebefore") != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Names starting with SYSTEM_ are mapped to the colors of the MIDlet's Display. A SYSTEM_ name
     * not listed here keeps 0xFFFFFFBB, the value the parsers use to mean "no color given". Any
     * other text is parsed as hex, so "FF0000" gives 0xFF0000. Hex above 7FFFFFFF does not fit
     * parseInt and throws.
     */
    public static int getColor(String color){
        int rgb = 0xFFFFFFBB; // dummy color
        int index = color.indexOf("SYSTEM_");
        if(index > -1){
            if(color.equals("SYSTEM_COLOR_BACKGROUND")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_BACKGROUND);
            }else if(color.equals("SYSTEM_COLOR_BORDER")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_BORDER);
            }else if(color.equals("SYSTEM_COLOR_FOREGROUND")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_FOREGROUND);
            }else if(color.equals("SYSTEM_COLOR_HIGHLIGHTED_BACKGROUND")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
            }else if(color.equals("SYSTEM_COLOR_HIGHLIGHTED_BORDER")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_BORDER);
            }else if(color.equals("SYSTEM_COLOR_HIGHLIGHTED_FOREGROUND")){
               rgb = SearchMIDlet.getDisplay().getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            }
        }else{
           rgb = Integer.parseInt(color, 16);
        }
        return rgb;
    }

    /**
     * Applies the attributes of the element under the parser's cursor to component and attaches it
     * to parent, so the parser must be on that element's start tag. Settings are gathered into
     * locals, type-specific setters run next, then the common setters, and attaching comes last.
     * Any exception is only logged, so a failure part way leaves the component unattached. That
     * includes a bad number and a component whose class does not match its type code.
     */
    public static void setcommon(MSPlugin mspl, KXmlParser parser, MSUIComponent component, MSUIComponent parent){
        try{
        int color            = 0xFFFFFFBB;
        int backgroundColor  = 0xFFFFFFBB;
        int fontSize = -1;
        int fontStyle= -1;
        int x = 0;
        int y = 0;
        int maxRow = 0;

        String resultRef = "";
        String removeFromPaint = "";
        String linkType = null;
        String localized_text = null;
        String clickurl_ref = null;
        String halignment = null;
        int highLightBackgroundClolor = 0xFFFFFFBB;   
        int highLightForegroundClolor = 0xFFFFFFBB;
        int zorder = 0; //default ZORDER is 0

        boolean lineAfter = false;
        boolean lineBefore = false;

        int attrCount = parser.getAttributeCount();

        // Attributes are matched by name and each value is fetched by name. i and br values are
        // also registered with the plugin through addReferenceToParse.
        for(int i = 0 ; i < attrCount; i++){
            String attrName = parser.getAttributeName(i);
            if("g".equals(attrName)){
               color = getColor(parser.getAttributeValue(null, "g") );
            }else if("j".equals(attrName)){
               backgroundColor = getColor(parser.getAttributeValue(null, "j") );
            }else if("e".equals(attrName)){
               fontSize = parseFontSize(parser.getAttributeValue(null, "e"));
            }else if("d".equals(attrName)){
                String fontStyleText = parser.getAttributeValue(null, "d");
                fontStyle =  parseFontStyle(fontStyleText);
                lineAfter =  addLineAfter(fontStyleText);
                lineBefore = addLineBefore(fontStyleText);
            }else if("b".equals(attrName)){
               x = Integer.parseInt(parser.getAttributeValue(null, "b"));
            }else if("a".equals(attrName)){
               y = Integer.parseInt(parser.getAttributeValue(null, "a"));
            }else if("r".equals(attrName)){
               maxRow = Integer.parseInt(parser.getAttributeValue(null, "r"));
            }else if("i".equals(attrName)){
               resultRef = parser.getAttributeValue(null, "i");
               mspl.addReferenceToParse(resultRef);
            } else if("a5".equals(attrName)){
               zorder = Integer.parseInt(parser.getAttributeValue(null, "a5"));
            } else if ("U".equals(attrName)) {
                removeFromPaint = parser.getAttributeValue(null, "U");
            } else if (("bu".equals(attrName))) {
                linkType = parser.getAttributeValue(null, "bu");
            //localization
            } else if (("o".equals(attrName))) {
                String  ss = parser.getAttributeValue(null, "o");
                // The o value serves two purposes: setSystemLocal may store a system text for it,
                // and the component is tagged with mspl.id plus the same key.
                setSystemLocal(ss, mspl);
                localized_text = ss;
            } else if (("br".equals(attrName))) {
                clickurl_ref = parser.getAttributeValue(null, "br");
                mspl.addReferenceToParse(clickurl_ref);
            } else if ("bm".equals(attrName)) {
                halignment = parser.getAttributeValue(null, "bm");
            } else if ("bw".equals(attrName)){
                // Unlike g and j, the highlight colors are parsed only as plain hex and do not
                // accept SYSTEM_ names.
                highLightBackgroundClolor = Integer.parseInt(parser.getAttributeValue(null, "bw"), 16);//read hex decimal data
            } else if ("tw".equals(attrName)){
                highLightForegroundClolor = Integer.parseInt(parser.getAttributeValue(null, "tw"), 16);
            }
            
            // 111: contact component
            if (component.getType() == 111) {
                // For a contact component every attribute name is also offered to
                // getContactAttributeRefs, which handles only the names it knows.
                getContactAttributeRefs(mspl, (MSUIContact) component, attrName, parser);
            }
        }

        // 104: link component
        if(linkType != null && (component.getType() == 104) ){
            ((MSUILink)component).setLinkType(linkType);
        }
        // The highlight colors are set even when bw or tw are absent, so such a link receives the
        // 0xFFFFFFBB marker.
        if (component.getType() == 104) {
            if (clickurl_ref != null) {
                ((MSUILink)component).setClickUrlRef(clickurl_ref);
            }
            ((MSUILink)component).setHighLightColor(highLightBackgroundClolor);
            ((MSUILink)component).setHighlightTextColor(highLightForegroundClolor);
        }
        // The type codes listed below are all cast to MSUIText, so a component with one of these
        // codes must be of that class.
        int componentType = component.getType();
        // text based components
        if (componentType == 103 ||
            componentType == 104 ||
            componentType == 110 ||
            componentType == 111) {
            ((MSUIText)component).setLineAfter(lineAfter);
            ((MSUIText)component).setLineBefore(lineBefore);
            // nextText reads the element's text and leaves the parser on its end tag. The caller
            // therefore resumes after this element rather than inside it.
            String t = parser.nextText();
            // A font is built only when both size and style were given. Otherwise the component
            // keeps whatever font it already has.
            if (fontSize != -1 && fontStyle != -1) {
                ((MSUIText)component).setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
            }
            ((MSUIText)component).setMaxRows(maxRow);
            ((MSUIText)component).setText(t);
            ((MSUIText)component).setRemoveFromPaint(removeFromPaint);
        }
        // 113: title component
        if (componentType == 113) {
            MSUITitleComponent titleText = ((MSUITitleComponent)component);
            if (fontSize != -1 && fontStyle != -1) {
                ((MSUITitleComponent)component).setFont(Font.getFont(Font.FACE_SYSTEM, fontStyle, fontSize));
            }
            titleText.setRemoveFromPaint(removeFromPaint);
        }

        // The tag is the plugin id plus the o key, which is also the key setSystemLocal writes
        // under.
        if (localized_text!= null) {
            component.setLocalizedtext_tag(mspl.id+localized_text);
        }
        if (halignment != null) {
            // Alignment codes are 0 for left, 1 for right and 2 for center. Any other value leaves
            // the alignment unchanged.
            if (halignment.equals("left")) {
                component.setAlignment(0);
            }
            if (halignment.equals("right")) {
                component.setAlignment(1);
            }
            if (halignment.equals("center")) {
                component.setAlignment(2);
            }
        }

        component.setPosition(x,y);
        component.setBackGroundColor(backgroundColor);
        component.setColor(color);
        component.setResultRef(resultRef);
        component.setZOrder(zorder);
        // The layout and the focused layout are copied from the parent, so the parent must have
        // them set before its children are parsed.
        component.setLayout(parent.getLayout());
        component.setFocusedLayout(parent.getFocusedLayout());

        // add appropriate component
        if(componentType == 113){
            parent.setTitleComponent(component);
        }else if(componentType == 104){
            // Links are sorted by the action id found in their click reference. A link with no
            // action id, or with an id other than the two paging ids, becomes an ordinary child.
            String actionId = C2AParser.getActionId(clickurl_ref);
            if (actionId == null) {
                parent.addChild(component);
            } else if (actionId.equals("3600")) {
                // next page action
                parent.setNextPageLink(component);
            } else if (actionId.equals("4000")) {
                // previous page action
                parent.setPreviousPageLink(component);
            } else {
                parent.addChild(component);
            }
        }else{
            parent.addChild(component);
        }
        } catch (Exception ex) {
            log.println(ex.toString());
        }
    }

    /**
     * Maps one attribute name to the matching contact reference setter and registers the value
     * with the plugin so it is later read from results. At most one branch runs per call, and
     * names not listed here are ignored.
     */
    public static void getContactAttributeRefs(MSPlugin mspl, MSUIContact contact, String attrName, KXmlParser parser) {
        String ref;
        if ("ch".equals(attrName)) {
            ref = parser.getAttributeValue(null, "ch");
            mspl.addReferenceToParse(ref);
            contact.setFirstNameRef(ref);
        } else if ("cj".equals(attrName)){
            ref = parser.getAttributeValue(null, "cj");
            mspl.addReferenceToParse(ref);
            contact.setLastNameRef(ref);
        } else if ("cq".equals(attrName)) {
            ref = parser.getAttributeValue(null, "cq");
            mspl.addReferenceToParse(ref);
            contact.setPrefixRef(ref);
        } else if ("titleref".equals(attrName)) {
            ref = parser.getAttributeValue(null, "titleref");
            mspl.addReferenceToParse(ref);
            contact.setTitleRef(ref);
        } else if ("bl".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bl");
            mspl.addReferenceToParse(ref);
            contact.setCompanyNameRef(ref);
        } else if ("bj".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bj");
            mspl.addReferenceToParse(ref);
            contact.setEmailRef(ref);
        } else if ("cg".equals(attrName)) {
            ref = parser.getAttributeValue(null, "cg");
            mspl.addReferenceToParse(ref);
            contact.setFaxRef(ref);
        } else if ("bi".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bi");
            mspl.addReferenceToParse(ref);
            contact.setHomepageRef(ref);
        } else if ("b9".equals(attrName)) {
            ref = parser.getAttributeValue(null, "b9");
            mspl.addReferenceToParse(ref);
            contact.setAddressCountryRef(ref);
        } else if ("bp".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bp");
            mspl.addReferenceToParse(ref);
            contact.setAddressLocalityRef(ref);
        } else if ("by".equals(attrName)) {
            ref = parser.getAttributeValue(null, "by");
            mspl.addReferenceToParse(ref);
            contact.setAddressPOBOXRef(ref);
        } else if ("bo".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bo");
            mspl.addReferenceToParse(ref);
            contact.setAddressPostalCodeRef(ref);
        } else if ("bn".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bn");
            mspl.addReferenceToParse(ref);
            contact.setAddressStreetRef(ref);
        } else if ("ca".equals(attrName)) {
            ref = parser.getAttributeValue(null, "ca");
            mspl.addReferenceToParse(ref);
            contact.setAddressRegionRef(ref);
        } else if ("bg".equals(attrName)) {
            ref = parser.getAttributeValue(null, "bg");
            mspl.addReferenceToParse(ref);
            contact.setTelRef(ref);
        } else if ("cn".equals(attrName)) {
            ref = parser.getAttributeValue(null, "cn");
            mspl.addReferenceToParse(ref);
            contact.setMobilePhoneRef(ref);
        }
    }

    /**
     * Appends the query wrapped in braces to the given vector, so "city" becomes "{city}".
     */
    public static void setQueryParams(String query, Vector queryParams){
        if(queryParams == null){
            queryParams = new Vector();
        }
        queryParams.addElement('{'+query+'}');
    }

    private static void fetchViewInto(String[] views, String view, MSPlugin plg, MSUIComponent ms, KXmlParser parser){
        ViewParser.fetchView(views, view, plg, ms, parser);
     }
    
    /**
     * Stores a system-provided text under mspl.id plus key when SystemLocals has one for that key.
     * With no value, UiTexts is left untouched.
     */
    public static void setSystemLocal(String key, MSPlugin mspl) {
        String systemlocalvalue = SystemLocals.getSystemLocal(key);
        if (systemlocalvalue != null)
            UiTexts.getInstance().setLocalizedText(mspl.id+key, systemlocalvalue);
    }

    /**
     * Parse all attributes of the current element as params.
     */
    public static Hashtable parseParams(KXmlParser parser) {
        // Returns null, not an empty table, when the element has no attributes, so callers must
        // check. Each name maps to its value.
        Hashtable /*String, String*/ params=null;
        int count = parser.getAttributeCount();
        if (count > 0) {
            params = new Hashtable();
            for (int i = 0; i < count; i++) {
                params.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        }
        return params;
    }

    /**
     * Reads the image attributes of the current element into imageComponent and appends it to
     * parentComponent with the parent's layout. The scale strings default to "0", so missing y, W
     * or V attributes still parse, and scaling is applied only when y is exactly 1. No exception
     * is caught here, so a non-numeric b, a, a5 or a4 value propagates to the caller before the
     * image is attached.
     */
    public static void addImageToView(MSUIComponent parentComponent, MSUIImage imageComponent, KXmlParser parser, boolean isDebug) {
       int attrCount = parser.getAttributeCount();
       int x = 0;
       int y = 0;
       int zorder = 0;
       String scaleEnabledStr = "0"; // 0 disabled, 1 enabled
       String scaleXStr = "0";
       String scaleYStr = "0";
       int isTransparent = 0;
       int transparentColor = 0xFFFFFFBB;
       String imageURL = null;
       String clickUrlRef = null;

       for (int i = 0 ; i < attrCount; i++){
          String temp = parser.getAttributeName(i);
          if("b".equals(temp)){
            x = Integer.parseInt(parser.getAttributeValue(null, "b"));
          } else if("a".equals(temp)){
            y = Integer.parseInt(parser.getAttributeValue(null, "a"));
          } else if("y".equals(temp)){
	    // in order make enabled attribute optional its value was set to default 0
	    // in case value is missing ...
            scaleEnabledStr = parser.getAttributeValue(null, "y");
          } else if ("W".equals(temp)) {
            scaleXStr = parser.getAttributeValue(null, "W");
          } else if ("V".equals(temp)) {
            scaleYStr = parser.getAttributeValue(null, "V");
          } else if("a5".equals(temp)){
            zorder = Integer.parseInt(parser.getAttributeValue(null, "a5"));
          } else if ("a4".equals(temp)) {
            isTransparent = Integer.parseInt(parser.getAttributeValue(null, "a4"));
          } else if ("a3".equals(temp)) {
            transparentColor = Integer.parseInt(parser.getAttributeValue(null, "a3"), 16);
          }else if("k".equals(temp)){
            imageURL = parser.getAttributeValue(null, "k");
          }else if("d1".equals(temp)){
            clickUrlRef= parser.getAttributeValue(null, "d1");
          }
       }

       if (scaleEnabledStr != null && scaleXStr != null && scaleYStr != null) {
          int scaleEnabled = Integer.parseInt(scaleEnabledStr);
          int scaleX  = Integer.parseInt(scaleXStr);
          int scaleY  = Integer.parseInt(scaleYStr);
          if (scaleEnabled == 1) {
            // scale factor is read from XML but only enabled if attribute say so
            imageComponent.setScaleFactors(scaleX, scaleY);
          }
       }
       if (isTransparent == 1) {
         imageComponent.setTransparent(true);
       }
       // The transparent color is applied only when a3 was present, because the default is the
       // 0xFFFFFFBB marker.
       if (transparentColor != 0xFFFFFFBB) {
         imageComponent.setTransparentColor(transparentColor);
       }
       imageComponent.setSaveClickUrl(clickUrlRef);
       imageComponent.setImageUrl(imageURL);
       imageComponent.setPosition(x,y);
       imageComponent.setZOrder(zorder);
       imageComponent.setLayout(parentComponent.getLayout());
       parentComponent.addChild(imageComponent);
    }

    /**
     * Loads the image named by B into imgComponent, first letting a ResultParser rewrite the URL
     * when one is given. A path starting with '/' is loaded from the application's resources. Any
     * other URL is looked up in PluginStore for this plugin id.
     */
    public static void createImageComponent(MSUIImage imgComponent, KXmlParser parser, String plgId, ResultParser rs) {
       String imageurl = parser.getAttributeValue(null, "B");
       if(rs!=null){
          imageurl=rs.buildUrl(imageurl);
       }
       // if local image from our resource
       if(imageurl.substring(0, 1).equals("/")){
          try{
            Image img = null;
            try {
             // If the resource is missing, the path is passed to TextWrapUtil.replaceText with the
             // full screen size written as "WxH" (such as "240x320") and loaded again. A failure
             // in the retry is only printed, and the component is left without a new image.
             img = Image.createImage(imageurl);
	    } catch (IOException ioe) {
              //if image not found with current image set
              //retry with the path adjusted for the full screen size
              int[] available = Phone.getFullScreenSize();
              imageurl = TextWrapUtil.replaceText(imageurl,(new StringBuffer()).append("").append(available[0]).append("x").append(available[1]).toString(),"",true);
              img = Image.createImage(imageurl);
            }
            imgComponent.setImage(img,false);
            imgComponent.setImageUrl(imageurl);
          } catch(Exception e){e.printStackTrace();}
          return;
       }
       Image img = PluginStore.getInstance().getImage(plgId, imageurl);
       if(img == null){
         // take another try w/ correct resolution
         imageurl = TextWrapUtil.replaceText(imageurl,(new StringBuffer()).append("").append(Phone.getScreenSize()[0]).append("x").append(Phone.getScreenSize()[1]).toString(),"",true);
         img = PluginStore.getInstance().getImage(plgId, imageurl);
       }
       imgComponent.setImage(img,false);
    }

    /**
     * Scans the raw XML text, without a parser, for restriction entries and returns one Country
     * per usable w element. Scanning starts at the first "ba" anywhere in the text, then moves
     * from each "<w" to the next. Each element's text runs up to its first '>'. T gives a
     * three-character code taken right after the first quote that follows it. S gives "yes" or
     * "no", and cp gives operators. An element lacking a readable T or S adds nothing.
     */
    public static Vector parseRestrictionCountries(String data) {
        Vector out = new Vector();
        int indexStart = -1;
        if ((indexStart = data.indexOf("ba")) != -1) {
            if ((indexStart = data.indexOf("<w", indexStart)) != -1) {
                String element = null;
                String countryCode = null;
                String isAllowed = null;
                String operatorList = null;
                while (indexStart != -1) {
                    countryCode = null;
                    isAllowed = null;
                    // read the element
                    element = data.substring(indexStart, data.indexOf(">", indexStart));
                    countryCode = null;
                    isAllowed = null;
                    // attribute T country code
                    int attributeIndexStart = -1;
                    if ((attributeIndexStart = element.indexOf("T")) != -1) {
                        // skip boundary "
                        attributeIndexStart = element.indexOf('"', attributeIndexStart);
                        // Exactly three characters are taken, so a longer code is cut and a
                        // shorter one also takes in the closing quote.
                        countryCode = element.substring(attributeIndexStart+1, attributeIndexStart+4); // country code always three chars 
                    }
                    // attribute S is
                    if ((attributeIndexStart = element.indexOf("S=")) != -1) {
                        // skip boundary "
                        attributeIndexStart = element.indexOf('"', attributeIndexStart);
                        String yesOrNo = element.substring(attributeIndexStart+1, element.indexOf('"', attributeIndexStart+1));
                        if (yesOrNo != null) {
                            // Only the exact text "yes" allows the country; any other value counts
                            // as "no".
                            isAllowed = (yesOrNo.equals("yes") ? "yes" : "no");
                        }
                    }
                    // if both values could not be read skip to the next element
                    if (countryCode == null || isAllowed == null) {
                        // The search resumes one character past the current "<w", so the same
                        // element is not read again.
                        indexStart = data.indexOf("<w", indexStart+1);
                        continue;
                    }
                    // okay create a country text
                    Country country = new Country(countryCode, isAllowed.equals("yes"));
                    out.addElement(country);

                    if ((attributeIndexStart = element.indexOf("cp")) != -1) {
                        // skip boundary "
                        attributeIndexStart = element.indexOf('"', attributeIndexStart);
                        // The cp value is split on single spaces: cp="24405 24491" adds two
                        // operators to the country just added.
                        operatorList = element.substring(attributeIndexStart+1, element.indexOf('"', attributeIndexStart+1));
                        if (operatorList != null && operatorList.length() > 0) {
                            // This list is space separated list of mcc and mnc codes
                            String[] operators = TextWrapUtil.getPieces(operatorList, ' ');
                            for (int i = 0; i < operators.length; i++) {
                                // Each mnc and mcc pair is known as "operator".
                                country.addOperator(operators[i]);
                            }
                        }
                    }
                    indexStart = data.indexOf("<w", indexStart+1);
                }
            }
        }
        return out;
    }
}
