/*
 * Builds a tree of UI components and fills an MSPlugin's settings by walking a kXML pull parser
 * through a plugin's view markup. fetchView is the entry point: it reads events until the end tag
 * it was given (or an "L" end tag) and dispatches on each element name. Container elements ("s",
 * "f", "bh") create a child component and call fetchView again with their own tag, so one parser
 * is shared and consumed in document order across the recursion. Leaf elements either set plugin
 * fields or build a widget that MSPluginXMLParser helpers attach to the current component.
 * Exceptions are printed and end the walk only at the level where they occur.
 */
package com.nokia.mid.appl.search.xmlparser;

import com.nokia.mid.appl.search.cm.Country;
import com.nokia.mid.appl.search.plugins.MSPlugin;
import com.nokia.mid.appl.search.plugins.ResultParser;
import com.nokia.mid.appl.search.ui.MSUIButton;
import com.nokia.mid.appl.search.ui.MSUICallBox;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUIContact;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.ui.MSUIInputBox;
import com.nokia.mid.appl.search.ui.MSUILink;
import com.nokia.mid.appl.search.ui.MSUISelectionItem;
import com.nokia.mid.appl.search.ui.MSUISelectionList;
import com.nokia.mid.appl.search.ui.MSUITextBox;
import com.nokia.mid.appl.search.ui.MSUITitleComponent;
import com.nokia.mid.appl.search.util.SystemLocals;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;

import java.util.Hashtable;

import org.kxml2.io.KXmlParser;

public class ViewParser {

	/**
	 * Copies the style attributes of the current start tag onto the component: background color
	 * ("j"), background image ("cb"), scrollbar color ("cs") and scrollbar image ("ct"). Other
	 * attribute names are ignored, so it can be called on any start tag.
	 */
	private static void applyStyleAttributes(MSUIComponent component, KXmlParser aParouter) {
		int acount = aParouter.getAttributeCount();
		for (int j = 0; j < acount; j++) {
			String attr = aParouter.getAttributeName(j);
			if (attr.equals("j")) { /* component background color */
				component.setBackGroundColor(MSPluginXMLParser.getColor(aParouter.getAttributeValue(null, "j")));
			} else if (attr.equals("cb")) {
				component.setViewBackgroundImage(aParouter.getAttributeValue(null, "cb")); /* set Bg image */
			} else if (attr.equals("cs")) { /* scroller color */
				component.setScrollbarColor(MSPluginXMLParser.getColor(aParouter.getAttributeValue(null, "cs")));
			} else if (attr.equals("ct")) {
				component.setScrollbarImage(aParouter.getAttributeValue(null, "ct")); /* set scroll image */
			}
		}
	}

	/**
	 * Parses the children of the element named by tag into component. parsevalues[0] names the
	 * level whose "n" image becomes the plugin logo. Tags that read plugin.id, such as
	 * localization keys, use the id from any "K" seen so far, so "K" should come before them in
	 * the markup.
	 */
	public static void fetchView(String[] parsevalues, String tag, MSPlugin plugin, MSUIComponent component, KXmlParser aParouter) {
		try {
			int event;
			String elementName = null;
			String localizedtext_tag;
			int quries=0;

			// The loop also ends at END_DOCUMENT, so a missing closing tag stops parsing at the
			// end of the document instead of looping.
			while ((event = aParouter.next()) != aParouter.END_DOCUMENT) {
				// Free text is skipped here; handlers that need an element's text read it with
				// nextText, which also consumes that element's end tag.
				if (event == aParouter.TEXT) /*
												 * This is just a text in the Xml.
												 */
					continue;
				elementName = aParouter.getName();

				// Nested calls pass their own tag, so this end tag returns control to the caller,
				// which resumes right after the child element.
				if ((elementName.equals(tag) || elementName.equals("L")) && event == aParouter.END_TAG)
					/* /View or End of xml */
					break;

				// The caller has already consumed a container's start tag before recursing, so
				// this matches only a start tag with the same name met inside the level. It styles
				// the current component instead of creating a new child.
				if (elementName.equals(tag) && event == aParouter.START_TAG) { /*
																				 * View and Next Tags
																				 */
					applyStyleAttributes(component, aParouter);
					continue;
				}

				if (elementName.equals("b1") && event == aParouter.START_TAG) {
					String encoding = aParouter.nextText();
					encoding = encoding.toUpperCase().trim();
					// Any unrecognized encoding keeps 10002, the same code used for "UTF-8";
					// "NONE" gives -1. The text is upper-cased and trimmed first, so "utf-8 " also
					// matches.
					int enc = 10002;

					if (encoding.equals("ISO-8859-1"))
						enc = 10001;
					else if (encoding.equals("UTF-8"))
						enc = 10002;
					else if (encoding.equals("NONE")) enc = -1;

					plugin.setEncoding(enc);
					continue;
				}

				if (elementName.equals("cu") && event == aParouter.START_TAG) {
					plugin.secrectKey = aParouter.nextText();
					continue;
				}

				if (elementName.equals("ci") && event == aParouter.START_TAG) {
					plugin.keyStringQueryAddress = aParouter.nextText();
					continue;
				}

				if (elementName.equals("X") && event == aParouter.START_TAG) {
					int count = aParouter.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String aname = aParouter.getAttributeName(i);
						if ("o".equals(aname)) {
							String value = aParouter.getAttributeValue(null, aname);
							// Localization tags are replaced first, using plugin.id, and the
							// result is then passed through the system-local replacement.
							component.setPageTitle(SystemLocals.replaceSystemLocals(UiTexts.getInstance().replaceAllLocalizationTags(value, plugin.id)));
						}
					}
					continue;
				}

				if (elementName.equals("a6") && event == aParouter.START_TAG) {
					// A non-numeric value throws NumberFormatException, which the outer catch
					// prints, ending this level of parsing.
					int weight = Integer.parseInt(aParouter.nextText());
					plugin.setWeight(weight);
					continue;
				}

				if (elementName.equals("categoryWeight") && event == aParouter.START_TAG) {
					int categoryWeight = Integer.parseInt(aParouter.nextText());
					plugin.setCategoryWeight(categoryWeight);
					continue;
				}

				// Input box. Every attribute must be read before nextText at the label step,
				// because nextText moves the parser past the start tag.
				if (elementName.equals("C") && event == aParouter.START_TAG) {
					MSUIInputBox inpuBox = new MSUIInputBox();
					String attrText="";
					String keyword = "";
					int acount = aParouter.getAttributeCount();
					for (int j = 0; j < acount; j++) {
						String attr = aParouter.getAttributeName(j);
						
						if ("keyword".equals(attr)) { /* Text */
							keyword = aParouter.getAttributeValue(null, attr);
						} else if ("bc".equals(attr)) {
							attrText = aParouter.getAttributeValue(null, "bc");
						} else if ("o".equals(attr)) {
							localizedtext_tag = aParouter.getAttributeValue(null, "o");
							String text = SystemLocals.getSystemLocal(localizedtext_tag);
							if (text != null) {
								UiTexts.getInstance().setLocalizedText(plugin.id + localizedtext_tag, text);
							}
							// The key is the plugin id followed by the tag. When a system-local
							// text exists, it is stored under that same key so the box can look it
							// up.
							inpuBox.setLocalizedtext_tag(plugin.id + localizedtext_tag);
						}
					}

					// For example, bc="browser" gives action 1001, "vanilla" gives 1003, and
					// "keyword" or "a2" gives 1002. With no "bc", attrText stays empty and
					// setAction is never called.
					if (!"keyword".equals(attrText) && !"a2".equals(attrText)) {
						if ("browser".equals(attrText))
							inpuBox.setAction(1001);
						else if ("vanilla".equals(attrText))
							inpuBox.setAction(1003);
					} else {
						inpuBox.setAction(1002);
					}

					inpuBox.setLabel(aParouter.nextText());
					
					// keyword starts as an empty string, so without a "keyword" attribute an empty
					// keyword is still set and passed to setQueryParams.
					if (keyword != null)
						inpuBox.setKeyword(keyword);

					MSPluginXMLParser.setQueryParams(keyword, plugin.queryParams);
					component.addChild(inpuBox);
					continue;
				}

				if (elementName.equals("s") && event == aParouter.START_TAG) {
					// Section (type 108). It is added to the parent before its children are
					// parsed. Layout and auto-scaling are inherited from the parent unless
					// overridden, and the size defaults to 0 by 0.
					MSUIComponent sect = new MSUIComponent(108);
					component.addChild(sect);
					int x = 0;
					int q = 0;
					boolean focusable = true;
					boolean scale = component.isAutoScale();
					String layout = component.getLayout();
					/*
					 * Pick the section size. Default values are of the Parent view.
					 */
					for (int i = 0; i < aParouter.getAttributeCount(); i++) {
						String attr = aParouter.getAttributeName(i);
						if ("f".equals(attr)) {
							layout = aParouter.getAttributeValue(null, "f");
						}

						if ("x".equals(attr)) {
							x = Integer.parseInt(aParouter.getAttributeValue(null, "x"));
						}

						if ("q".equals(attr)) {
							q = Integer.parseInt(aParouter.getAttributeValue(null, "q"));
						}

						if ("a7".equals(attr)) {
							String focus = aParouter.getAttributeValue(null, "a7");
							// Only the exact value "no" makes the section unfocusable. For "a1",
							// any value other than "yes" turns scaling off, even if the parent
							// scales.
							if (focus.equals("no"))
								focusable = false;
						}
						if ("a1".equals(attr)) {
							String scales = aParouter.getAttributeValue(null, "a1");
							scale = scales.equals("yes");
						}
					}
					sect.setAutoScale(scale);
					sect.setFocusable(focusable);
					sect.setLayout(layout);
					// Note the argument order: the "q" value is passed first and the "x" value
					// second.
					sect.setSize(q, x);
					fetchView(parsevalues, "s", plugin, sect, aParouter);
					continue;
				}

				// Layout element. Unlike a section, its layout name comes from the "cm" attribute.
				// It defaults to focused-layout mode 2 and background color -69 when "p" or "j" is
				// absent.
				if (elementName.equals("f") && event == aParouter.START_TAG) {
					String layout = component.getLayout();
					int p = 2;
					int backcolor = -69;
					String layoutbgimage = null;
					boolean autoscale = component.isAutoScale();
					for (int i = 0; i < aParouter.getAttributeCount(); i++) {
						String attr = aParouter.getAttributeName(i);
						if ("p".equals(attr)) {
							p = Integer.parseInt(aParouter.getAttributeValue(null, "p"));
						}
						if ("a1".equals(attr)) { /* Should the image be scaled */
							autoscale = "yes".equals(aParouter.getAttributeValue(null, "a1"));
						}

						if ("j".equals(attr)) {
							backcolor = MSPluginXMLParser.getColor(aParouter.getAttributeValue(null, "j"));
						}

						if ("cb".equals(attr)) {
							layoutbgimage = aParouter.getAttributeValue(null, "cb");
						}
						if ("cm".equals(attr)) {
							layout = aParouter.getAttributeValue(null, "cm");
						}
					}

					MSUIComponent layoutcomp = new MSUIComponent(109);
					layoutcomp.setLayout(layout);
					layoutcomp.setBackGroundColor(backcolor);
					layoutcomp.setFocusedLayout(p);
					// The mode is also written to the enclosing component, so the last "f" parsed
					// in a view decides that component's focused layout.
					component.setFocusedLayout(p);
					layoutcomp.setAutoScale(autoscale);

					if (layoutbgimage != null) {
						// For example, p="1" with cb="bg.png" sets the focused background image on
						// both the new layout and its parent. Any other p value, including the
						// default 2, sets the unfocused background image instead.
						if (p == 1) {
							layoutcomp.setLayoutBackgroundImage(layoutbgimage);
							component.setLayoutBackgroundImage(layoutbgimage);
						} else {
							layoutcomp.setUnfocusedLayoutBackgroundImage(layoutbgimage);
							component.setUnfocusedLayoutBackgroundImage(layoutbgimage);
						}
					}

					component.addChild(layoutcomp);
					fetchView(parsevalues, "f", plugin, layoutcomp, aParouter);
					continue;
				}

				if (elementName.equals("K") && event == aParouter.START_TAG) {
					plugin.id = aParouter.nextText();
					// Lower-cased so localization keys built as id + tag match regardless of case
					// in the markup.
					if (plugin.id != null) plugin.id = plugin.id.toLowerCase();
					continue;
				}

				if (elementName.equals("J") && event == aParouter.START_TAG) {
					String url = aParouter.nextText();
					plugin.queryAddress = url;
					// The address is stored both as the current query address and as the default
					// one.
					plugin.setDefaultQueryAddress(url);
					continue;
				}

				// Query format. The "m" parameter is matched after trimming and lower-casing, so "
				// Post" selects POST. Values other than post or get leave queryType unchanged.
				if (elementName.equals("I") && event == aParouter.START_TAG) {
					//Query format started
					Hashtable queryFormatParams = MSPluginXMLParser.parseParams(aParouter);
					if (queryFormatParams != null) {
						//is the query type
						String methodStr = (String)queryFormatParams.get("m");
						if (methodStr != null) {
							//For get the query format will be url and sent in header
							//For post it will be sent in input stream
							if (methodStr.trim().toLowerCase().equals("post"))
								plugin.queryType = "POST";
							else if (methodStr.trim().toLowerCase().equals("get")) plugin.queryType = "GET";
						}
					}

					// Exactly one event is read. If the element holds text, it becomes the format
					// and the main loop later meets the matching end tag. If the element is empty,
					// this call consumes the end tag itself.
					int nextEvent = aParouter.next(); //till we reach </I>
					if (nextEvent == aParouter.TEXT) {
						plugin.queryFormat = aParouter.getText();
						plugin.setDefaultQueryFormat(plugin.queryFormat);
					}
					continue;
				}

				if (elementName.equals("Q") && event == aParouter.START_TAG) {
					// The "o" attribute is preferred. The element text is read only when that
					// attribute is absent or empty, and otherwise is skipped as plain text by the
					// loop.
					plugin.aboutTitle = aParouter.getAttributeValue(null, "o");
					MSPluginXMLParser.setSystemLocal(plugin.aboutTitle, plugin);

					if ((plugin.aboutTitle == null) || (plugin.aboutTitle.equals(""))) {
						//Since No value is set, Default value will be set.
						plugin.aboutTitle = aParouter.nextText();
					}
					continue;
				}

				if (elementName.equals("R") && event == aParouter.START_TAG) {
					plugin.aboutText = aParouter.getAttributeValue(null, "o");
					MSPluginXMLParser.setSystemLocal(plugin.aboutText, plugin);

					if ((plugin.aboutText == null) || (plugin.aboutText.equals(""))) {
						plugin.aboutText = aParouter.nextText();
					}
					continue;
				}
				if (elementName.equals("M") && event == aParouter.START_TAG) {
					plugin.maxResults = Integer.parseInt(aParouter.nextText());
					continue;
				}
				if (elementName.equals("D") && event == aParouter.START_TAG) {
					// The version is parsed as a float, so text such as "1.5" is accepted; invalid
					// text ends this level through the outer catch.
					plugin.version = Float.parseFloat(aParouter.nextText());
					continue;
				}

				if (elementName.equals("H") && event == aParouter.START_TAG) {
					String parserName = aParouter.nextText();
					// The element text is a simple class name resolved inside the plugins package.
					// It needs a public no-argument constructor and must implement ResultParser,
					// or the failure is printed and this level ends. Images parsed before this tag
					// receive the resultParser set earlier.
					Class parserClass = Class.forName("com.nokia.mid.appl.search.plugins." + parserName);
					ResultParser parer = (ResultParser) parserClass.newInstance();
					parer.setPlugin(plugin);
					plugin.resultParser = parer;
					continue;
				}

				//Selection Tags.
				if (elementName.equals("bh")) {
					//	 create selectionList
					MSUISelectionList selection = new MSUISelectionList();
					// Selection list. The system-local text for "bv" is used as the label when
					// found; otherwise the raw "bv" value becomes the label.
					String text_tag = aParouter.getAttributeValue(null, "bv");
					String text = SystemLocals.getSystemLocal(text_tag);

					if (text != null) {
						UiTexts.getInstance().setLocalizedText(plugin.id + text_tag, text);
						selection.setLabel(text);
					} else
						selection.setLabel(text_tag);

					String keyword = aParouter.getAttributeValue(null, "keyword");
					String modeText = aParouter.getAttributeValue(null, "m");
					// Mode 1 is the default, shared with "radiobutton"; "dropdown" gives 2 and
					// "checkbox" gives 3.
					int mode = 1;
					if ("dropdown".equals(modeText)) {
						mode = 2;

					} else if ("radiobutton".equals(modeText)) 
					mode = 1;
					else if ("checkbox".equals(modeText)) 
					mode = 3;
					

					selection.setSelectionType(mode);
					MSPluginXMLParser.setQueryParams(keyword, plugin.queryParams);
					selection.setKeyword(keyword);
					// The list's options ("a9") are parsed into it before it is attached to the
					// parent, the reverse of the section order.
					fetchView(parsevalues, "bh", plugin, selection, aParouter);
					component.addChild(selection);
					continue;
				}

				if (elementName.equals("a9") && event == aParouter.START_TAG) {
					//is select option
					MSUISelectionItem selectionItem = new MSUISelectionItem();
					String text_tag;
					String text;
					int acount = aParouter.getAttributeCount();
					for (int j = 0; j < acount; j++) {

						if (aParouter.getAttributeName(j).equals("k")) {
							String key = aParouter.getAttributeValue(null, "k");
							selectionItem.setValue(key);
						} else if (aParouter.getAttributeName(j).equals("a2")) {
							String defaultStr = aParouter.getAttributeValue(null, "a2");
							if ("yes".equals(defaultStr)) {
								// The cast assumes the option sits inside a "bh" list. The default
								// index is taken from getNextIndex before this item's addChild
								// call below.
								MSUISelectionList temp = (MSUISelectionList) component;
								temp.setDefault(temp.getNextIndex());
							}
						}
					}

					text_tag = aParouter.getAttributeValue(null, "o");
					text = SystemLocals.getSystemLocal(text_tag);

					if (text != null) {
						UiTexts.getInstance().setLocalizedText(plugin.id + text_tag, text);
						selectionItem.setText(text);
					}
					selectionItem.setLocalizedtext_tag(plugin.id + text_tag);
					//Set value if nothing is set.
					if (text == null) selectionItem.setText(aParouter.nextText());
					component.addChild(selectionItem);
					continue;
				}

				/* Service provider text objects */
				if (elementName.equals("u") && event == aParouter.START_TAG) {
					// The service provider and description boxes are kept on the plugin and also
					// handed to setcommon with the current component.
					plugin.serviceProvider = new MSUITextBox();
					MSPluginXMLParser.setcommon(plugin, aParouter, plugin.serviceProvider, component);
					continue;
				}

				if (elementName.equals("t") && event == aParouter.START_TAG) {
					plugin.description = new MSUITextBox();
					MSPluginXMLParser.setcommon(plugin, aParouter, plugin.description, component);
					continue;
				}

				if (elementName.equals("n") && event == aParouter.START_TAG) {
					MSUIImage comp;
					// Only an image at the level named by parsevalues[0] becomes the plugin logo;
					// images in nested sections or layouts are plain images.
					if (tag.equals(parsevalues[0])) {
						plugin.logo = new MSUIImage();
						comp = plugin.logo;
					} else {
						comp = new MSUIImage();
					}
					MSUIImage imageComp = comp;
					MSPluginXMLParser.createImageComponent(comp, aParouter, plugin.id, plugin.resultParser);
					MSPluginXMLParser.addImageToView(component, imageComp, aParouter, true);
					continue;
				}

				if (elementName.equals("cb") && event == aParouter.START_TAG) {
					// Inside a layout (type 109), a new image is created and added with the false
					// flag. Anywhere else, the current component itself is treated as the image
					// and filled in place.
					if (component.getType() != 109) {
						/* Image is in View */
						MSPluginXMLParser.createImageComponent((MSUIImage) component, aParouter, plugin.id, plugin.resultParser);
					} else {
						/* Image is in Layout */
						MSUIImage layoutImage = new MSUIImage();
						MSPluginXMLParser.createImageComponent(layoutImage, aParouter, plugin.id, plugin.resultParser);
						MSPluginXMLParser.addImageToView(component, layoutImage, aParouter, false);
					}
					continue;
				}

				if (elementName.equals("j")) {
					// The element text is the color; nextText consumes the end tag, so no
					// START_TAG check is needed for it to run once.
					int bgcolor = MSPluginXMLParser.getColor(aParouter.nextText());
					component.setBackGroundColor(bgcolor);
					continue;
				}

				if (elementName.equals("c") && event == aParouter.START_TAG) {
					MSPluginXMLParser.setcommon(plugin, aParouter, new MSUITextBox(), component);
					continue;
				}

				if (elementName.equals("v") && event == aParouter.START_TAG) {
					MSPluginXMLParser.setcommon(plugin, aParouter, new MSUILink(), component);
					continue;
				}

				if (elementName.equals("bd") && event == aParouter.START_TAG) {
					MSPluginXMLParser.setcommon(plugin, aParouter, new MSUITitleComponent(), component);
					continue;
				}

				if (elementName.equals("a0") && event == aParouter.START_TAG) { /*
																				 * For Image Reference
																				 */
					MSUIImage imageComp = new MSUIImage(105);
					String imgref = aParouter.getAttributeValue(null, "i");
					String keyword = aParouter.getAttributeValue(null, "k");
					String queryurl = aParouter.getAttributeValue(null, "d1");
					String color = aParouter.getAttributeValue(null, "bw");

					if (color != null) 
						imageComp.setHighlightcolor(Integer.parseInt(color, 16));
						
					String alignment = aParouter.getAttributeValue(null, "bm");
					if (alignment != null) {
						if (alignment.equals("left")) imageComp.setAlignment(0);
						if (alignment.equals("right")) imageComp.setAlignment(1);
						if (alignment.equals("center")) imageComp.setAlignment(2);
					}

					// The image, keyword and query references are all queued for parsing,
					// including any that are missing from the markup.
					plugin.addReferenceToParse(imgref);
					plugin.addReferenceToParse(keyword);
					plugin.addReferenceToParse(queryurl);
					imageComp.setResultRef(imgref);
					MSPluginXMLParser.addImageToView(component, imageComp, aParouter, true); /* its in view*/
					continue;
				}

				if (elementName.equals("a8") && event == aParouter.START_TAG) { /*
																				 * Callback
																				 */
					MSUICallBox callbacks = new MSUICallBox();
					int atcount = aParouter.getAttributeCount();
					String callBack;

					// The callback value comes from the "k" attribute; setcommon then completes
					// and attaches the callback box.
					if (atcount > 0) {
						callBack = aParouter.getAttributeValue(null, "k");
						if (callBack != null) {
							callbacks.setValue(callBack);
						}
					}
					MSPluginXMLParser.setcommon(plugin, aParouter, callbacks, component);
					continue;
				}

				if (elementName.equals("P") && event == aParouter.START_TAG) {
					plugin.category = aParouter.nextText();
					continue;
				}

				/** Contacts support tags */
				if (elementName.equals("bb") && event == aParouter.START_TAG) {
					MSPluginXMLParser.setcommon(plugin, aParouter, new MSUIContact(), component);
					continue;
				}

				/* Tag is skipped */
				if (elementName.equals("ba") && event == aParouter.START_TAG) {
					continue;
				}

				/** Countries and operator selection */
				if (elementName.equals("w") && event == aParouter.START_TAG) { /* Country information */
					parseCountry(aParouter, plugin);
					continue;
				}

				/** Buttons (Back and Search)*/
				if (elementName.equals("A")) {
					// A button failure is caught here, so a bad button does not end the rest of
					// the view.
					try {
						MSUIButton buttonObject;
						buttonObject = parseButton(aParouter);
						if (buttonObject != null) {
							MSPluginXMLParser.setcommon(plugin, aParouter, buttonObject, component);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one country from the current start tag's attributes by index. "T" is the code, "cp" a
	 * space-separated operator list, "S"="yes" marks the default, and "m"="ce" selects type 2
	 * instead of 1.
	 */
	private static void parseCountry(KXmlParser aParouter, MSPlugin plugin) {
		int acount = aParouter.getAttributeCount();
		String countryCode = "";
		String defaultvalue = "";
		boolean isDefault = false;
		int type = 1;

		for (int j = 0; j < acount; j++) {
			String attribute = aParouter.getAttributeName(j);
			String value;
			if (attribute.equals("T")) {
				countryCode = aParouter.getAttributeValue(j);
			} else if (attribute.equals("cp")) {
				value = aParouter.getAttributeValue(j);
				defaultvalue = value;
			} else if (attribute.equals("S")) {
				value = aParouter.getAttributeValue(j);
				if (value.equals("yes")) {
					isDefault = true;
				}
			} else if (attribute.equals("m")) {
				value = aParouter.getAttributeValue(j);
				if (value.equals("ce")) {
					type = 2;
				}
			}
		}

		// A country without a code is dropped. For example, T="fi" with cp="op1 op2" adds a
		// country with the two operators "op1" and "op2".
		if ((countryCode != null) && !countryCode.equals("")) {
			Country newCountry = new Country(countryCode, isDefault);
			newCountry.setType(type);
			String[] operators = TextWrapUtil.getPieces(defaultvalue, ' ');
			for (int i = 0; i < operators.length; i++) {
				newCountry.addOperator(operators[i]);
			}
			plugin.addCountry(newCountry);
		}
	}

	/**
	 * Parses the button.
	 * 
	 * @param aParouter the parser
	 * @return the button, or null if no button type is given
	 */
	private static MSUIButton parseButton(KXmlParser aParouter) {
		try {
			MSUIButton buttonObject = null;
			String buttontype = aParouter.getAttributeValue(null, "Y");

			if (buttontype == null) return null;

			String text_tag = aParouter.getAttributeValue(null, "bv");
			// Any button type other than "search" (102), including unknown values, becomes a back
			// button (101).
			int type = 101;

			if (buttontype.equals("back")) type = 101;
			else if (buttontype.equals("search")) type = 102;

			buttonObject = new MSUIButton(type, text_tag);

			String alignment = aParouter.getAttributeValue(null, "bm");
			// Center maps to 2 and right to 1; any other value leaves the button's own default
			// alignment.
			if (alignment != null) {
				if (alignment.equals("center")) buttonObject.setAlignment(2);
				else if (alignment.equals("right")) buttonObject.setAlignment(1);
			}
			return buttonObject;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
