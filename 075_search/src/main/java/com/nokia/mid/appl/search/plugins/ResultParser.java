package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.util.Crypto;
import com.nokia.mid.appl.search.util.Debug;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for plugin response parsers. It finds the root tag, numbers repeated tags and fills
 * placeholders in the query URL. Subclasses read the individual results.
 */
public abstract class ResultParser {

    private static final Debug log = new Debug("ResultParser");

    /**
     * Name to describe the service
     */
    protected String name;
    /**
     * Tag to extract results from XML
     */
    protected String rootTag;
    /**
     * Plugin which uses this parser
     */
    protected MSPlugin plugin;

    /** parser for the xml stream */
    protected KXmlParser parser;

    /**
     * page number
     */
    protected int page = 0;
    /** displayed keyword */
    protected String displayKeyword = "";

    /**
     * @param displayKeyword The displayKeyword to set.
     */
    public void setDisplayKeyword(String displayKeyword) {
        this.displayKeyword = displayKeyword;
    }
    /**
     * Extracts the keyword from the query string using the "q" parameter.
     *
     * @return the keyword as a String. If the keyword cannot be found in the <tt>queryStr</tt>,
     * it returns <tt>null</tt>.
     */
    public String getKeyword(String queryStr) {
        return getKeyword(queryStr, "q");
    }
    /*
     * Encoded keyword that was used to build the URL, this contains only the keyword itself but no other query parameters.
     */
    protected String encodedKeyword = "";

    public void setEncodedKeyword(String encodedKeyword) {
        this.encodedKeyword = encodedKeyword;
    }
    /**
     * Extracts the value of the given keyword parameter from the query string.
     *
     * @return the keyword as a String. If the keyword cannot be found in the <tt>queryStr</tt>,
     * it returns <tt>null</tt>.
     */
    public String getKeyword(String queryStr, String keywordParam) {
        if (queryStr != null) {
            if (queryStr.indexOf("http://") >= 0) {
                //the query is a full url, so just get the keyword
                String keywordTitle = keywordParam + "=";
                int index = queryStr.indexOf(keywordTitle);
                if (index >= 0) {
                    String rest = queryStr.substring(index + keywordTitle.length());
                    index = rest.indexOf("&");
                    if (index >= 0) {
                        queryStr = rest.substring(0, index);
                    } else {
                        queryStr = rest;
                    }
                } else {
                    //couldn't find the: keyword=, this is an error!
                    queryStr = null;
                }
            }
        }
        return queryStr;
    }
    /**
     * session id appended to the request url when set
     */
    protected String sessionId = "";

    /** hashtable of nodes seen, and corresponding sequence numbers */
    protected Hashtable tagNumbers = new Hashtable();

    public ResultParser(String rootTag) {
        this.rootTag = rootTag;
        parser = new KXmlParser();
    }

    public void newSession() {
        sessionId = "";
    }

    public void setPage(int pn) {
        page = pn;
    }

    public void setPlugin(MSPlugin p) {
        plugin = p;
    }

    public String getName() {
        return name;
    }

    /**
     * this method checks if follow-up searches are necessary. If yes, create the
     * query string that represents the follow-up search, from the original query string.
     * If no, it just returns the original query string
     */
    public String makeFollowupQueryStr(String queryStr, MSPlugin nextPlugin) {
        return queryStr;
    }

    /**
     * stores the tag's attributes and, if the tag is in the "parseThis"
     * list, its text in the result.
     */
    public void checkParseTag(String tag, Result res) throws XmlPullParserException, IOException {
        String text;
        // Repeated tags within one result get a sequence suffix. The first "title" stays "title",
        // the second becomes "title[2]", and so on until resetTagNumbers() is called.
        int n = getTagNumber(tag);
        if (n > 1) {
            tag = tag + "[" + n + "]";
        }
        // Attributes are read before nextText(), because nextText() moves the parser to the end
        // tag, where the start tag's attributes can no longer be read.
        parseResultAttributes(parser, res.pluginResult, tag);
        if (parseThis(tag)) {
            // nextText() needs the parser on a START_TAG and leaves it on the matching END_TAG.
            text = parser.nextText();
            res.pluginResult.put(tag, text);
        }
    }

    public abstract Result parseResult() throws XmlPullParserException, IOException;

    /**
     * @param logs Hashtable which contains plugin specific parameters.
     * @param results
     */
    public abstract void getResultLog(Hashtable logs, Hashtable results);

    /**
     * @param logs logs Hashtable which contains plugin specific parameters.
     * @param result chosen result list.
     */
    public abstract void getActionLog(Hashtable logs, Hashtable result);

    public String buildUrl(String qs) {
        String url = qs;
        // The screen size is looked up only when the placeholder is present, for example giving
        // "240x320".
        if (url.indexOf("{system_screensize}") != -1) {
            int[] size = Phone.getFullScreenSize();
            url = TextWrapUtil.replaceText(url, "{system_screensize}", "" + size[0] + "x" + size[1], true);
        }

        url = TextWrapUtil.replaceText(url, "{system_uid}", Settings.getSofwareUid(), true);

        url = TextWrapUtil.replaceText(url, "{system_phonemodel}", Phone.model(), true);
        url = TextWrapUtil.replaceText(url, "{system_firmware}", Phone.getSoftwareVersion(), true);
        url = TextWrapUtil.replaceText(url, "{countryCode}", Phone.getCurrentMCC(), true);
        url = TextWrapUtil.replaceText(url, "{networkCode}", Phone.getCurrentMNC(), true);
        url = TextWrapUtil.replaceText(url, "{SIM_NetworkCode}", Phone.getSIMMNC(), true);
        String userId = Phone.getHashedIMEI();
        url = TextWrapUtil.replaceText(url, "{userId}", userId, true);
        url = TextWrapUtil.replaceText(url, "{appId}", Settings.getSoftwareType(), true);
        url = TextWrapUtil.replaceText(url, "{userCountryCode}", Settings.getUserSelectedCountry(), true);
        // If the URL holds {sharedSecretKey}, this makes a blocking HTTP request. That makes
        // buildUrl a network call.
        url = applySharedSecret(url);
        url = TextWrapUtil.replaceText(url, "{language}", Phone.language(), true);

        // A session id is appended only after one has been set; newSession() clears it.
        if (sessionId.length() > 0) {
            url = url + "&sId" + "=" + sessionId;
        }
        return url;
    }
    /*
     * This function adds the Shared Secret key to url.
     * If plugin query URL has tag {sharedSecretKey} in it,
     * this is replaced with the lower case hex digest of the plugin's secret key
     * followed by the key string got from plugin.keyStringQueryAddress address.
     * url: the url string which contains {sharedSecretKey} tag for replacement.
     */
    private String applySharedSecret(String url) {
        if (url.indexOf("{sharedSecretKey}") > -1) {
            // httpGet returns "" on a non-200 reply or on an IOException, so the digest then
            // covers the secret key alone.
            String keyString = httpGet(plugin.keyStringQueryAddress);
            String key = plugin.secrectKey + keyString;
            // The digest is hex encoded and then lower-cased before it replaces the placeholder.
            String encrypted = Crypto.digest(key.getBytes());
            encrypted = new String(Crypto.hex(encrypted.getBytes()));
            encrypted = encrypted.toLowerCase();
            url = TextWrapUtil.replaceText(url, "{sharedSecretKey}", encrypted, true);
        }
        return url;
    }
    /*
     * Function to get key string required for applySharedSecret function.
     * @param urlAddress for getting key.
     * return Key String Value.
     */
    private static String httpGet(String urlAddress) {
        if (urlAddress == null) {
            return null;
        }
        HttpConnection hc = null;
        String message;
        try {
            hc = (HttpConnection) Connector.open(urlAddress);
            hc.setRequestMethod(HttpConnection.GET);

            int rc = hc.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                return "";
            }
            StringBuffer responseStrBuff = new StringBuffer();
            InputStream is = hc.openInputStream();
            try {
                int key = 0;
                while ((key = is.read()) != -1) {
                    responseStrBuff.append((char) key);
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception able) {
                    }
                }
            }
            message = responseStrBuff.toString();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            message = "";
        } finally {
            if (hc != null) {
                try {
                    hc.close();
                } catch (Exception able) {
                }
            }
        }
        return message;
    }

    /**
     * Resets the parser onto the new stream and skips forward to the first start tag equal to the
     * plugin's root tag. Returns false if the document ends first.
     */
    public boolean begin(SearchResults results, InputStream is) throws XmlPullParserException, IOException {
        // Detaches any earlier input before the new stream is attached.
        parser.setInput(null);
        // A null encoding lets the parser take the encoding from the stream itself.
        parser.setInput(is, null);
        // The root tag comes from the plugin's configured parser, not from this instance's field.
        final String rootTag = plugin.resultParser.rootTag;
        String tag = null;
        while (true) {
            // The root tag is checked at the top of the loop, so the method returns right after
            // reading it and leaves the parser on that START_TAG for parseResult().
            if (tag != null && tag.equals(rootTag)) {
                return true;
            }
            int event = parser.next();
            if (event == KXmlParser.START_TAG) {
                tag = parser.getName();
                log.println(" tag= " + tag);
            } else {
                tag = null;
            }

            if (event == KXmlParser.END_DOCUMENT) {
                break;
            }
        }
        return false;
    }

    /**
     * Try parsing all results attributes and store them on results.
     */
    public void parseResultAttributes(KXmlParser parser, Hashtable results, String tag) {
        if (parser == null || results == null) {
            return;
        }

        int n = parser.getAttributeCount();
        for (int i = 0; i < n; ++i) {
            String attrName = tag + '@' + parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            if (parseThis(attrName)) {
                results.put(attrName, attrValue);
            }
        }
    }

    public void resetTagNumbers() {
        tagNumbers.clear();
    }

    /**
     * Counts are kept as Strings per tag name. The first call for a tag returns 1, and later calls
     * return 2, 3 and so on.
     */
    public int getTagNumber(String tag) {
        String next = (String) tagNumbers.get(tag);
        int n = 1;
        if (next != null) {
            n = Integer.parseInt(next);
            n++;
            tagNumbers.remove(tag);
            tagNumbers.put(tag, "" + n);
        } else {
            tagNumbers.put(tag, "" + 1);
        }
        return n;
    }

    /**
     * check the list of nodes in the plugins, and return true if this node is
     * required.
     */
    public boolean parseThis(String tag) {
        if (tag == null) {
            return false;
        }
        // A tag is kept only if the plugin's referencesToParse contains it.
        int o = plugin.referencesToParse.indexOf(tag);
        if (o >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies attributes under their bare names, without the "tag@" prefix, and with no
     * referencesToParse filter.
     */
    public void parseParams(KXmlParser parser, Hashtable params) {
        if (parser == null || params == null) {
            return;
        }

        int n = parser.getAttributeCount();

        for (int i = n - 1; i >= 0; --i) {
            params.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
    }
}
