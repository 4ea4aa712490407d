/*
 * Parses XML search responses in two phases. begin reads the ResultSet attributes into
 * SearchResults and stops on the first result start tag. parseResult is then called once per
 * result, collecting the wanted child fields into a Result, and returns null once the closing
 * ResultSet is reached. tagState carries the last nextTag event from one call to the next.
 * buildUrl fills a region placeholder from the user's chosen country.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.util.CountryHandler;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses Yahoo search XML responses.
 * 
 */
public class Yahoo extends ResultParser {

    private int tagState = -1;

    String[] regions = { "ar", "au", "at", "br", "ca", "ct", "dk", "fi", "fr",
            "de", "in", "id", "it", "my", "mx", "nl", "no", "ph", "ru", "sg",
            "es", "se", "ch", "th", "ie", "uk", "us" };

    public Yahoo() {
        super("Result");
        name = "Yahoo";
    }

    public boolean begin(SearchResults searchResults, InputStream in)
            throws XmlPullParserException, IOException {

        // add image info
        this.plugin.referencesToParse.addElement("Width");
        this.plugin.referencesToParse.addElement("Height");

        this.parser.setInput(null);
        this.parser.setInput(in, null);

        String name = null;
        // Skips everything before the first start tag. If the document ends first, begin returns
        // false.
        for (int eventType = parser.next(); eventType != XmlPullParser.START_TAG
                && eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                .next());
        if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
            return false;

        // require throws if the root is not ResultSet. parseInt(null) throws NumberFormatException
        // when one of the three attributes is missing.
        parser.require(XmlPullParser.START_TAG, null, "ResultSet");
        searchResults.setTotalResultsAvailable(Integer.parseInt(parser
                .getAttributeValue(null, "totalResultsAvailable")));
        searchResults.setResultsReturned(Integer.parseInt(parser
                .getAttributeValue(null, "totalResultsReturned")));
        searchResults.setFirstResultPosition(Integer.parseInt(parser
                .getAttributeValue(null, "firstResultPosition")));

        int eventType = XmlPullParser.END_DOCUMENT;
        do {
            // name is checked before the next read, so a true return leaves the parser on the
            // result start tag, as parseResult's require expects.
            if (name != null && name.equals(this.plugin.resultParser.rootTag))
                return true;
            eventType = parser.next();

            name = (eventType == XmlPullParser.START_TAG) ? parser.getName()
                    : null;
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return false;
    }

    public Result parseResult() throws XmlPullParserException, IOException {

        // After the last result, nextTag has landed on the closing ResultSet, so this call returns
        // null to end the loop.
        if (tagState == XmlPullParser.END_TAG
                && "ResultSet".equals(this.parser.getName())) {
            return null;
        }

        Result item = new Result();
        String imageSubTag = null;

        this.parser.require(XmlPullParser.START_TAG, null, this.rootTag);
        tagState = this.parser.nextTag();

        for (;;) {

            String tag = this.parser.getName();

            // Meeting the result tag again means its end tag. Moving on leaves tagState on the
            // next result or on ResultSet's end, and tag numbering starts afresh.
            if (this.rootTag.equals(tag)) {
                this.parser.require(XmlPullParser.END_TAG, null, this.rootTag);
                tagState = this.parser.nextTag();
                resetTagNumbers();
                return item;
            }

            if ("Cache".equals(tag)) {
                this.parser.skipSubTree();
            } else if ("Thumbnail".equals(tag)) {
                if (tagState == XmlPullParser.START_TAG) {
                    imageSubTag = "Thumbnail/";
                } else {
                    imageSubTag = null;
                }
            } else if (tagState == XmlPullParser.START_TAG) {

                // nextText leaves the parser on this element's end tag. End tags of other fields
                // fall through to the nextTag below.
                String value = parser.nextText();

                /* transform the file size text to kilobytes */
                if ("FileSize".equals(tag)) {
                    // Bytes become kilobytes rounded up to one decimal. 1500 / 1024 = 1.46, times
                    // 10 is 14.6, ceil gives 15, divided by 10 is "1.5". Text that is not a number
                    // stays unchanged.
                    try {
                        double size = Double.parseDouble(value);
                        size /= 1024;
                        size = Math.ceil(size * 10) / 10;
                        value = size + "";
                    } catch (Exception e) {
                    }
                }

                if (imageSubTag != null) {
                    tag = imageSubTag + tag;
                } else {
                    int tagNumber = getTagNumber(tag);
                    // A tag number above 1 adds a bracket suffix, so 2 turns "Url" into "Url[2]".
                    if (tagNumber > 1) {
                        tag = tag + "[" + tagNumber + "]";
                    }
                }

                // do we want to parse this tag?
                if (parseThis(tag)) {
                    item.pluginResult.put(tag, value);
                }
            }

            tagState = this.parser.nextTag();
        }
    }

    /**
     * Maps Title, Url and Summary to the title, url and abstract fields; absent keys are skipped.
     */
    public void getResultLog(Hashtable items, Hashtable fields) {

        String data;

        if ((data = (String) items.get("Title")) != null) {
            fields.put("title", data);
        }
        if ((data = (String) items.get("Url")) != null) {
            fields.put("url", data);
        }
        if ((data = (String) items.get("Summary")) != null) {
            fields.put("abstract", data);
        }
    }

    public void getActionLog(Hashtable items, Hashtable fields) {
        getResultLog(items, fields);
    }

    public String buildUrl(String query) {

        query = super.buildUrl(query);

        String region = "";
        String country;
        country = Settings.getUserSelectedCountry();
        country = CountryHandler.getInstance().getCountryCode(country);
        // The country code is lowercased and matched against the region list, so an unlisted code
        // becomes "us".
        region = applySharedSecret(country.toLowerCase());

        if (query.indexOf("{region}") != -1) {
            query = TextWrapUtil.replaceText(query, "{region}", region, true);
        }

        return query;

    }

    /* returns the matching supported region, or "us" if none matches */
    private String applySharedSecret(String string) {

        // Case-insensitive match: "UK" returns "uk", while a code not in regions falls through to
        // "us".
        for (int i = 0; i < regions.length; i++) {
            if (regions[i].equalsIgnoreCase(string)) {
                return regions[i];
            }
        }

        return "us";
    }

}
