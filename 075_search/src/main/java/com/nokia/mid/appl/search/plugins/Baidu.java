/*
 * Parses one XML search response into Result objects. begin buffers the whole stream, scans it
 * once for new_question_url, then re-reads it from the start and stops on the first section
 * element, copying that element's count, offset and total attributes into the SearchResults. Each
 * parseResult call continues from the event recorded in parseState to the next result or adtitle
 * start tag. In a WebResults section, one synthetic IKnow entry comes before the first real
 * result. finishResult types entries from an IKnowResults section by their have_best value.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.util.Crypto;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Baidu extends ResultParser {
	/**
	 * Set by begin to the matching section name. A start tag that matches no section leaves it at
	 * the last name tried, NewsResults. parseResult never changes it, so it applies to the whole
	 * response.
	 */
	private String currentSection = "";
	private ByteArrayInputStream bufferedInput = null;
	private String newQuestionUrl = "";
	private boolean webResultsParsed = false;
	/**
	 * Last parser event seen by parseResult. It starts as XmlPullParser.START_TAG (2) because
	 * begin returns with the parser on the section start tag.
	 */
	int parseState = 2;

	public Baidu() {
		super("result");
		name = "Baidu";
	}

	public boolean begin(SearchResults resultInfo, InputStream is) throws XmlPullParserException, IOException {
		parseState = 2;
		webResultsParsed = false;
		parser.setInput(null);
		final String[] tags = { "WebResults", "ImageResults", "TieBarResults", "IKnowResults",
				"NewsResults" };

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[100];
		int read = 0;
		// The whole response is held in memory so it can be parsed twice.
		while ((read = is.read(b)) > 0) {
			out.write(b, 0, read);
		}
		bufferedInput = new ByteArrayInputStream(out.toByteArray());
		parser.setInput(bufferedInput, null);
		// The first pass runs to END_DOCUMENT. reset then rewinds the byte stream to its start,
		// because no mark was set, so the second pass begins afresh.
		this.newQuestionUrl = readNewQuestionUrl(parser);
		bufferedInput.reset();
		parser.setInput(bufferedInput, null);
		String part = null;

		int event = 0;
		boolean found = false;
		// Non-start events set part to null. The loop therefore ends only on a start tag named
		// rootTag that comes before any section element, and that case returns true with no counts
		// set.
		while (part == null || !part.equals(rootTag)) {
			event = parser.next();
			part = parser.getName();
			if (event == 2) {
				for (int i = 0; i < tags.length; i++) {
					currentSection = tags[i];
					if (currentSection.equals(part)) {
						int numAttr = parser.getAttributeCount();
						for (int j = 0; j < numAttr; j++) {
							String paramName = parser.getAttributeName(j);
							String paramValue = parser.getAttributeValue(j);
							if (paramName.equals("count")) {
								resultInfo.setResultsReturned(Integer.parseInt(paramValue));
							} else if (paramName.equals("offset")) {
								resultInfo.setFirstResultPosition(Integer.parseInt(paramValue));
							} else if (paramName.equals("total")) {
								resultInfo.setTotalResultsAvailable(Integer.parseInt(paramValue));
							}
						}
						found = true;
						break;
					}
				}
			} else {
				part = null;
			}
			// Returning here leaves the parser on the section start tag. parseResult's initial
			// START_TAG state examines that tag and then steps past it.
			if (found) {
				return found;
			}

			// end of document stop parsing 
			if (event == 1)
				return false;
		}
		return true;
	}

	public String getKeyword(String encodedKeywords) {
		// The argument is ignored, and the keyword set through setDisplayKeyword is returned.
		return displayKeyword;
	}

	/**
	 * Runs to END_DOCUMENT and returns the text of the last new_question_url element, or null if
	 * there is none. It consumes the parser, so begin must set the input again afterwards.
	 */
	private static String readNewQuestionUrl(KXmlParser parser) throws XmlPullParserException, IOException {
		String tmpText = null;
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("new_question_url")) {
						tmpText = parser.nextText();
					}
					break;
				default:
					break;
			}
			event = parser.next();
		}
		return tmpText;
	}

	public void setDisplayKeyword(String displayKeyword) {
		this.displayKeyword = displayKeyword;
	}

	public String buildUrl(String query) {
		String tmpUrl = super.buildUrl(query);

		String model = Phone.model();
		// The phone model's bytes go through Crypto.hex, and the resulting text replaces
		// {baidu_phonemodel} in the URL built by the superclass.
		byte [] cri = Crypto.hex(model.getBytes());
		String replaceString = new String(cri);
		tmpUrl = TextWrapUtil.replaceText(tmpUrl,"{baidu_phonemodel}", replaceString, true);
		return tmpUrl;
	}

	public Result parseResult() throws XmlPullParserException, IOException {
		Result result = new Result();
		try {
			while (true) {
				boolean breakloop = false;
				// Only start tags named adtitle or rootTag produce a result, and every other event
				// is skipped with parser.next(). Once END_DOCUMENT has been seen, every call
				// returns null.
				switch (parseState) {
					case XmlPullParser.END_DOCUMENT:
						return null;
					case XmlPullParser.START_TAG:
						String part = parser.getName();

						if (part.equals("adtitle")) {
							Result ad = parseAdvert();
							if (ad != null) {
								return finishResult(ad);
							} 						
						} else if (part.equals(rootTag)) {
							// Trace: on the first result tag of a WebResults section, the
							// synthetic entry is returned and parseState stays on that tag. The
							// next call sees the same tag with webResultsParsed true and parses
							// the real entry.
							if (currentSection.equals("WebResults") && !webResultsParsed) {
								result = createIKnowResult();
								webResultsParsed = true;
								breakloop = true;
							} else {
								result = parseResultEntry();
								if (result != null) {
									breakloop = true;
								}
							}
						}

						break;

					default:
				}

				if (breakloop) {
					break;
				}

				parseState = parser.next();
			}
		} catch (Exception e) {
			// Any failure, including the checked parser exceptions, surfaces as an unchecked
			// exception with no cause attached.
			throw new RuntimeException("Baidu parser exception");
		}
		return finishResult(result);
	}

	private Result parseResultEntry() throws XmlPullParserException, IOException {

		Result result = new Result();
		String xmlTagName = "";
		// Steps off the result start tag so that its own name does not end the loop at once.
		parseState = parser.next();

		boolean breakflag = false;

		// parse the child elements of the entry
		while (!xmlTagName.equals(rootTag) && !xmlTagName.equals("adtitle")) {

			switch (parseState) {
				case XmlPullParser.END_DOCUMENT:
					breakflag = true;
					break;
				case XmlPullParser.START_TAG:
					xmlTagName = parser.getName();

					//End of item, stop parsing
					if (xmlTagName.equals(rootTag) || xmlTagName.equals("adtitle")) {
						breakflag = true;
						break;
					}

					// result attributes to collect form current element
					int tagNum = getTagNumber(xmlTagName);
					// A tag number above 1 is appended in brackets, so 2 turns title into
					// title[2], a key apart from the plain title. finishResult resets the
					// numbering.
					if (tagNum > 1) {
						xmlTagName = xmlTagName + "[" + tagNum + "]";
					}

					if (parseThis(xmlTagName) || xmlTagName.equals("have_best")) {
						// have_best is always kept because finishResult needs it to choose the
						// IKnow type.
						result.pluginResult.put(xmlTagName, parser.nextText());
					}

					// element may have attributes
					parseResultAttributes(parser, result.pluginResult, xmlTagName);

					break;
				default:
					break;
			}

			if (breakflag) {
				break;
			}

			parseState = parser.next();
		}
		return result;

	}

	private Result finishResult(Result result) {
		resetTagNumbers();
		if (result != null) {
			// Only results with no type from an IKnowResults response are typed here. have_best
			// equal to true gives IKnowResultBest, any other value gives IKnowResultAll, and a
			// missing have_best leaves the type unset.
			String type = (String) result.pluginResult.get("nsp:itemExt@type");
			if (type == null) {
				if (currentSection.equals("IKnowResults")) {
					String resultCount = (String) result.pluginResult.get("have_best");
					if (resultCount != null) {
						if (resultCount.equals("true")) {
							result.pluginResult.put("nsp:itemExt@type", "IKnowResultBest");
						} else {
							result.pluginResult.put("nsp:itemExt@type", "IKnowResultAll");

						}
					}
					if (this.newQuestionUrl != null && !this.newQuestionUrl.equals("")) {
						result.pluginResult.put("new_question_url", this.newQuestionUrl );
					}
				}
			}

		}
		return result;
	}

	private Result createIKnowResult() {
		Result result = null;
		final String iknowsMobileUrl = "http://nokia.baidu.com:8088/mose/s?from=128d&tn=nokiaiknows&word={searchTerms}&pn={startIndex}&rn=10&srt=50&ua=nokia{baidu_phonemodel}&uid=nokia{userId}&pgid=0x2000A207&ct=0&dq={userCountryCode}";

		result = new Result();
		result.pluginResult.put("nsp:itemExt@type", "IKnow");
		// Only {searchTerms} is filled in; the other placeholders are left in the string as they
		// are.
		String url = TextWrapUtil.replaceText(iknowsMobileUrl, "{searchTerms}",this.encodedKeyword, true);
		result.pluginResult.put("url",url);
		String title = this.displayKeyword;
		result.pluginResult.put("title", title);
		result.setVisibleInDetails(false);
		return result;
	}

	/**
	 * Expects the title as adtitle's text and the url as the next element. Whitespace between
	 * them is skipped; nextText then requires a start tag, or it throws. parseState is left on
	 * the event after the url element.
	 */
	private Result parseAdvert() throws XmlPullParserException, IOException {
		String part;

		part = parser.getName();
		if (!part.equals("adtitle")) {
			return null;
		}

		Result result = new Result();
		String title = parser.nextText();
		result.pluginResult.put("nsp:itemExt@type", "advertisement");
		parser.nextTag(); //Ignore text between tags
		String url = parser.nextText();
		result.pluginResult.put("title", title);
		result.pluginResult.put("url", url);
		parseState = parser.next();

		result.setVisibleInDetails(false);

		return finishResult(result);


	}

	/**
	 * Copies title, url and abstract into logKeys under the same names when present; missing keys
	 * are left out.
	 */
	public void getResultLog(Hashtable attributes, Hashtable logKeys) {
		String xmlTagName;

		xmlTagName = "title";
		if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
			logKeys.put("title", xmlTagName);
		}

		xmlTagName = "url";
		if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
			logKeys.put("url", xmlTagName);
		}
		xmlTagName = "abstract";
		if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
			logKeys.put("abstract", xmlTagName);
		}
	}

	public void getActionLog(Hashtable attributes, Hashtable logKeys) {
		getResultLog(attributes, logKeys);
	}
}
