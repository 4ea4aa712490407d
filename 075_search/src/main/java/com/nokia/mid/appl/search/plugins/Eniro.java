/*
 * Parses a response of advert elements into Result objects. begin skips to the first advert start
 * tag, reading hits and count from the adverts element on the way. Each parseResult call collects
 * one advert's child elements and leaves the parser on the next advert start tag, which the
 * following call requires.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Eniro extends ResultParser {
	private static final Debug log = new Debug("Eniro");

	private int eventType = -1;
	private String currentTag = null;

	public Eniro() {
		super("advert"); 
		name = "Eniro";
	}

	public boolean begin(SearchResults resultInfo, InputStream inputStream)
		throws XmlPullParserException, IOException {
		parser.setInput(null);
		currentTag = null;
		eventType = -1;
		parser.setInput(inputStream,null);

		while (!rootTag.equals(currentTag)) {
			eventType = parser.next();
			currentTag = parser.getName();

			if (eventType == XmlPullParser.START_TAG) {
				if ("adverts".equals(currentTag)) {
					// Both attributes must be present and numeric, or parseInt throws and begin
					// fails.
					resultInfo.setTotalResultsAvailable(Integer.parseInt(parser.getAttributeValue(null, "hits")));
					int count = Integer.parseInt(parser.getAttributeValue(null, "count"));
					// at most 10 results are reported
					if (count > 10)
						count = 10;
					resultInfo.setResultsReturned(count);
				}
			} else {
				currentTag = null;
			}

			if (eventType == XmlPullParser.END_DOCUMENT)
				return false;
		}
		return true;
	}

	public Result parseResult() throws XmlPullParserException, IOException {
		Result result = null;

		try {
			boolean breakflag = false;
			String count = parser.getName();
			// If the parser is not on an advert start tag, as after the last advert, null is
			// returned.
			if (rootTag.equals(count)) {
				result = new Result();
				String xmlTagName;
				int event = 0;
				while (breakflag != true && event != XmlPullParser.END_DOCUMENT) {
					event = parser.next();
					switch (event) {
					case XmlPullParser.START_TAG:
						xmlTagName = parser.getName();
						if (rootTag.equals(xmlTagName)) {
							breakflag = true;
							break;
						}
						String plainTagName = xmlTagName;
						int tagNum = getTagNumber(xmlTagName);
						if (tagNum > 1) {
							xmlTagName = xmlTagName + "[" + tagNum + "]";
						}
						parseResultAttributes(parser, result.pluginResult, xmlTagName);

						event = parser.next();
						if (event == XmlPullParser.TEXT){
							// A child's text is stored only when it is the very next event.
							// Whatever event comes there otherwise is consumed and not examined.
							String pluginResult = parser.getText();

							// Map company_name to title.
							if (plainTagName.equals("company_name"))
								result.pluginResult.put("title", pluginResult);

							// Required properties here
							if(parseThis(xmlTagName)) {
								result.pluginResult.put(xmlTagName,pluginResult);
							}
						}
						break;

					};
				}
			}
		} catch (Exception e) {
			log.printStackTrace(e);
			throw new RuntimeException("Eniro result parsing error");
		} finally {
			// Runs on every path, so tag numbering restarts for the next advert.
			resetTagNumbers();
		}
		return result;
	}

	public void getResultLog(Hashtable attributes, Hashtable logKeys) {
		String xmlTagName;

		xmlTagName = "company_name";
		if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
			logKeys.put("title", xmlTagName);
		}

		xmlTagName = "phone_number";
		if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
			logKeys.put("url", xmlTagName);
		}

		String streetName = (String) attributes.get("street_name");
		String postCode = (String) attributes.get("post_code");
		// For example, street Main 1 with no post code and area Town gives "Main 1  Town".
		// abstract is always set, to at least two spaces.
		String address = (streetName == null ? "" : streetName) + " " + (postCode == null ? "" : postCode);

		String postArea = (String) attributes.get("post_area");
		address += " " + (postArea == null ? "" : postArea);
		xmlTagName = "abstract";
		if (address != null) {
			logKeys.put("abstract", address);
		}
	}

	public void getActionLog(Hashtable attributes, Hashtable logKeys) {
		getResultLog(attributes, logKeys);
	}
}
