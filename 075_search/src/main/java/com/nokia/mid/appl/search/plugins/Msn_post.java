/*
 * Turns a buffered MSN XML search response into Result objects, one per parseResult call. begin
 * copies the whole input stream into a byte array and moves the pull parser to the root tag.
 * parseResult then works in two stages over that stored copy. On the first page, the filter stage
 * walks the document once and returns up to two ads, one inline answer and one spelling
 * suggestion, each tagged in pluginResult. At the end of the document it rewinds the byte stream,
 * and the web stage rescans from the top to the Web source. Fields carry the stage and the parser
 * position between calls, and getCultureInfo and buildUrl put a locale-based culture code into the
 * request URL.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.cm.Settings;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
* Result parser for MSN search responses in XML.
* On the first page up to two ads, one inline answer and one spelling
* suggestion are returned before the web results. Web results are limited to
* 10 per page, less the number of extra results already returned.
*/
public class Msn_post extends ResultParser {

    /**
     * Passes "Responses" to the superclass and sets the inherited name; the flag assignments
     * repeat the values the fields already get at declaration.
     */
    public Msn_post() {
        super("Responses");
        name = "Msn_post";
        inAdSource = false;
        webSourceFound = false;
        inInlineSource = false;
        streamInputSet = false;
    }

    /**
     * Rewinds the stored response to its start, since ByteArrayInputStream.reset returns to the
     * mark, which is position 0 when no mark was set. It then clears flags and counters.
     * inSpellingSource, offsetCount, webResultCount and eventType are left as they are, so
     * offsetCount still limits the web stage that follows.
     */
    private void resetParseState() {
        responseStream.reset();
        inAdSource = false;
        webSourceFound = false;
        inInlineSource = false;
        streamInputSet = false;
        adCount = 0;
        inlineAnswerCount = 0;
        spellingCount = 0;
        webResultCount = 0;
        totalResults = 0;
    }

    /**
     * Returns the given result unchanged.
     *
     * @param result the result
     * @return the result
     */
    private static Result passResult(Result result) {
        return result;
    }
    /**
     * Receives the total count, the number of results returned and the offset fix. Apart from
     * begin's default of 10, it is written only in the web stage.
     */
    private SearchResults searchResults;
    /**
     * True while inside an Ads source that may still yield results; cleared when a SourceResponse
     * start tag is read or an ad is rejected.
     */
    private boolean inAdSource = false;
    /**
     * Set when the web stage reads a Source whose text is Web. Together with eventType at
     * END_DOCUMENT, it tells the next parseResult call that the web results are finished.
     */
    private boolean webSourceFound = false;
    /**
     * False until the web stage has rewound responseStream and handed it to the parser again, so
     * the rewind happens once per pass.
     */
    private boolean streamInputSet = false;
    /**
     * Ads returned on this page, where 2 means the ad quota is spent or closed. The filter stage
     * runs while this, inlineAnswerCount (cap 1) or spellingCount (cap 1) is below its cap.
     */
    private int adCount = 0;
    private boolean inInlineSource = false;
    private boolean inSpellingSource = false;
    private int inlineAnswerCount = 0;
    private int spellingCount = 0;
    private int webResultCount = 0;
    /**
     * Value of the most recent Total tag; extras are returned only while it is above zero.
     */
    private int totalResults = 0;
    /**
     * Last event the pull parser reported, kept across calls. begin, parseResult and parseCommon
     * all update it, so each call resumes where the last one stopped.
     */
    private int eventType = 0;
    /**
     * Ads and inline answers returned for this response; spelling results are not counted. Only
     * begin sets it to zero, so the web stage can subtract it from the page size of 10.
     */
    private int offsetCount = 0;
    /**
     * In-memory copy of the whole response, which lets the parser read it twice: once for extras
     * and once for web results.
     */
    private ByteArrayInputStream responseStream = null;

    /**
     * Implementation of abstract method parseResult()
     *
     * @return the next result, or null when there are no more results
     * @throws XmlPullParserException
     * @throws IOException
     */
    public Result parseResult() throws XmlPullParserException, IOException {
        Result result = null;
        // The web results have been read to their end: reset and signal
        // that there are no more results.
        if (eventType == XmlPullParser.END_DOCUMENT && webSourceFound) {
            resetParseState();
            return null;
        }
        // Past the first page only web results are returned
        if (page > 1) {
            // Setting the counts to their caps makes the filter-stage guard false, so each call
            // goes straight to the web stage, which rewinds the stored response on first use.
            adCount = 2;
            inlineAnswerCount = 1;
            spellingCount = 1;
        }

        // This section parses the XML and filters out the ads and the
        // spelling and inline answer results.
        // Only 2 of the ads are passed to the client or if fewer then all
        // are displayed. If the eventtype is set to the end document tag
        // then the system knows we have reached the end of the xml
        // responce.
        if (!(adCount >= 2) || !(spellingCount >= 1) || !(inlineAnswerCount >= 1)) {
            // Ends only by returning an extra or by reaching END_DOCUMENT; each pass handles the
            // current event and then advances at the bottom.
            while (true) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("Source")) {
                        // nextText leaves the parser on the Source end tag. A source is entered
                        // only while its quota is open, so a second Ads source after two ads is
                        // ignored.
                        String source = parser.nextText();
                        if (source.equals("Ads") && !(adCount >= 2)) {
                            inAdSource = true;
                        } else if (source.equals("Spelling") && !(spellingCount >= 1)) {
                            inSpellingSource = true;
                        } else if (source.equals("InlineAnswers") && !(inlineAnswerCount >= 1)) {
                            inInlineSource = true;
                        }
                    } else if (name.equals("Result")) {
                        if (inAdSource && !(adCount >= 2)) {
                            // parseCommon consumes the result's child elements and stops on the
                            // next Result or SourceResponse start tag without advancing past it.
                            // Returning here lets the next call handle that tag as its current
                            // event. An ad is kept only when the last Total seen is above zero;
                            // with Total 0 in the Ads source, the result is dropped and no ads are
                            // returned.
                            if ((result = parseCommon()) != null && totalResults > 0) {
                                adCount++;
                                offsetCount++;
                                // Ads are shown in details and counted in offsetCount, so two ads
                                // leave room for 8 web results.
                                result.pluginResult.put("nsp:itemExt@type", "Advertisement");
                                result.setVisibleInDetails(true);
                                return passResult(result);
                            } else {
                                // Forcing the count to its cap ends ad handling for the whole
                                // response, not just for this source.
                                adCount = 2;
                                inAdSource = false;
                            }
                        } else if (inInlineSource && !(inlineAnswerCount >= 1)) {
                            // Inline answers count toward offsetCount like ads but keep the
                            // default details visibility.
                            if ((result = parseCommon()) != null && totalResults > 0) {
                                inlineAnswerCount++;
                                offsetCount++;
                                result.pluginResult.put("nsp:itemExt@type", "inline");
                                return passResult(result);
                            } else {
                                inlineAnswerCount = 1;
                                inInlineSource = false;
                            }
                        } else if (inSpellingSource && !(spellingCount >= 1)) {
                            // Spelling suggestions are hidden in details and do not increase
                            // offsetCount, so unlike ads and inline answers they do not shrink the
                            // web result limit.
                            if ((result = parseCommon()) != null && totalResults > 0) {
                                spellingCount++;
                                result.pluginResult.put("nsp:itemExt@type", "spelling");
                                result.setVisibleInDetails(false);
                                return passResult(result);
                            } else {
                                spellingCount = 1;
                                inSpellingSource = false;
                            }
                        }
                    } else if (name.equals("Total")) {
                        // Integer.parseInt throws NumberFormatException if the text is not a whole
                        // number; the value gates the extras that follow in the same source.
                        totalResults = Integer.parseInt(parser.nextText());
                    } else if (name.equals("SourceResponse")) {
                        // A new SourceResponse starts another source, so no source flag carries
                        // over until its own Source tag sets one again.
                        inInlineSource = false;
                        inAdSource = false;
                        inSpellingSource = false;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    // Reaching the end on page 1 means every extra in the response has been seen.
                    // resetParseState rewinds the stream and zeroes the counts, and the caps are
                    // then set again so the web stage below runs in this same call. offsetCount
                    // survives the reset.
                    resetParseState();
                    // Mark ads, spelling and inline answers as done so that
                    // the web results are read next
                    adCount = 2;
                    spellingCount = 1;
                    inlineAnswerCount = 1;
                    break;
                }
                // After a Source or Total tag, this steps past the end tag that nextText left the
                // parser on.
                eventType = parser.next();
            }
        }
        // This section is reached once the ads, spelling and inline answers
        // are done. The parser then reads the web results from the start of
        // the stored response.
        if (inlineAnswerCount == 1 && adCount == 2 && spellingCount == 1) {
            // setup XML parser to read from the stored stream
            if (!streamInputSet) {
                // Rewinding the byte stream and calling setInput restarts the parser at the top of
                // the document. streamInputSet keeps this to once per pass, so later calls
                // continue from the last web result.
                responseStream.reset();
                parser.setInput(responseStream, null);
                streamInputSet = true;
            }
            // Skip to the first web result. We only want to extract the web
            // results and totals. This is not always the first source if
            // ads have been configured from the server
            boolean done = false;
            // Scans forward until a Result start tag or the end of the document. webSourceFound
            // becomes true only if a Source with text Web is read before that stop. Any Total tag
            // met on the way, in whatever source, overwrites the totals reported to searchResults.
            if (!webSourceFound) {
                eventType = parser.next();
                while (!done) {
                    switch (eventType) {
                        case XmlPullParser.END_DOCUMENT:
                            done = true;
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equals("Source")) {
                                String source = parser.nextText();
                                if (source.equals("Web")) {
                                    webSourceFound = true;
                                }
                            } else if (name.equals("Total")) {
                                // For example, two ads and one inline answer give offsetCount 3,
                                // so setResultsReturned(7) and setOffsetFix(3) are called. With no
                                // extras, offsetCount is 0, 10 is reported and the fix is not set.
                                totalResults = Integer.parseInt(parser.nextText());
                                searchResults.setTotalResultsAvailable(totalResults);
                                System.out.println("skip=" + offsetCount);
                                searchResults.setResultsReturned(10 - offsetCount);
                                if (offsetCount > 0) {
                                    searchResults.setOffsetFix(offsetCount);
                                }
                            } else if (name.equals("Result")) {
                                // Stops on the Result start tag without advancing, so parseCommon
                                // below begins inside this result.
                                done = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (done) {
                        break;
                    }
                    eventType = parser.next();
                }
            }
            if (webSourceFound) {
                // parseCommon advances from the Result start tag into its children. A null return,
                // from a result with no fields or from the end of the document, is not counted.
                if ((result = parseCommon()) != null) {
                    webResultCount++;
                }
                // Stop parsing if the number of web results returned is
                // greater than the limit for this page.
                if (webResultCount > 10 - offsetCount) {
                    webResultCount = 0;
                    return null;
                }
                // Check to see if we have ended up parsing all Web results for
                // that page. If so mark the end of the document so that the
                // next call resets the parse state.
                String name;
                // After parseCommon the parser sits on the next Result, on a SourceResponse start
                // tag, or at the end, where getName is null. This call still returns the last web
                // result; only the next call takes the early exit.
                if ((name = parser.getName()) != null && name.equals("SourceResponse")) {
                    eventType = XmlPullParser.END_DOCUMENT;
                }
            }
        }
        // Null also comes back when the scan stopped on a Result outside the Web source, since
        // result is then never assigned.
        return passResult(result);
    }

    /**
     * @return Result object which stores the relevant tag strings.
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public Result parseCommon() throws XmlPullParserException, IOException {
        Result result = null;
        String name = null;
        // Expects the parser on a Result start tag; this first next() moves into the result, and
        // END_DOCUMENT there yields null.
        eventType = parser.next();
        if (eventType == XmlPullParser.END_DOCUMENT) {
            // Return if it is the end of the document
            return null;
        }

        int i = 100;
        boolean done = false;
        // Collects fields until the next Result or SourceResponse start tag, which stays the
        // current event so the caller can act on it. End tags and text between fields fall to the
        // default branch and are skipped.
        while (!done && eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("Result")) {
                        // Start of the next result: this one is complete
                        done = true;
                    } else if (name.equals("SourceResponse")) {
                        // End of the current source
                        done = true;
                    } else {
                        // The Result is created on the first field, so a result without child
                        // elements returns null.
                        if (result == null) {
                            result = new Result();
                        }
                        // getTagNumber gives this tag's occurrence number, and repeats get an
                        // index suffix so they don't overwrite earlier ones. For example, i = 3
                        // for a tag named Url gives the key Url[3].
                        i = getTagNumber(name);
                        name = name + ((i > 1) ? ("[" + i + "]") : "");
                        if (parseThis(name)) {
                            // nextText leaves the parser on the field's end tag; fields parseThis
                            // rejects are not read and their content is walked event by event.
                            String b = parser.nextText();
                            // Placed element in hashtable
                            result.pluginResult.put(name, b);
                        }
                        break;
                    }
                default:
                    break;
            }
            if (done) {
                break;
            }
            eventType = parser.next();
        }
        // Clears the occurrence counts so numbering starts again for the next result.
        resetTagNumbers();
        return result;
    }

    /**
     * Prepares a new response: clears the extra quotas and offset, buffers the input and moves the
     * parser to the root tag.
     */
    public boolean begin(SearchResults s, InputStream inStream) throws XmlPullParserException, IOException {
        adCount = 0;
        spellingCount = 0;
        inlineAnswerCount = 0;
        offsetCount = 0;
        inAdSource = false;
        inInlineSource = false;
        inSpellingSource = false;
        webSourceFound = false;
        streamInputSet = false;
        boolean bDocument = false;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] b = new byte[100];
        int m = 0;
        int bytes = 0;
        // Reads the xml into a buffer so w can skip and reset at will
        // for retaining session results.
        while ((bytes = inStream.read(b)) > 0) {
            sb.write(b, 0, bytes);
        }
        // Every later pass reads this array, so the network stream itself is read only once.
        responseStream = new ByteArrayInputStream(sb.toByteArray());
        // A null encoding makes the XmlPull parser detect the encoding from the document.
        parser.setInput(responseStream, null);
        this.searchResults = s;


        Msn_post thisPlugin = this;

        // Advances until a start tag whose name equals rootTag, or the end of the document.
        // eventType is left on that event for the first parseResult call, and false is returned
        // when the root tag never appears.
        while (true) {
            thisPlugin.eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG
                    && (parser.getName()).equals(rootTag)) {
                bDocument = true;
                break;
            }
            thisPlugin = this;
        }
        // Reports a default page of 10 results; the web stage lowers it once the extras are known.
        s.setResultsReturned(10);
        return bDocument;
    }

    /**
     * Get the result logging record: copies the title, link and description
     * of the result.
     *
     * @param Result The hastable of parameters that make up this result.
     * @param ResultLog The hastable to add name-value pairs to for logging as
     * the result.
     */
    public void getResultLog(Hashtable Result, Hashtable ResultLog) {
        // Maps title, link and description to title, url and abstract. Each is copied only if
        // present, since Hashtable.put rejects null values.
        String title, url, abst;

        if ((title = (String) Result.get("title")) != null) {
            ResultLog.put("title", title);
        }

        if ((url = (String) Result.get("link")) != null) {
            ResultLog.put("url", url);
        }

        if ((abst = (String) Result.get("description")) != null) {
            ResultLog.put("abstract", abst);
        }
    }

    /**
     * Get the action logging record, which is the same as the result
     * logging record.
     *
     * @param Result The hastable of parameters that make up this result.
     * @param ActionLog The hastable to add name-value pairs to for logging as
     * the action.
     */
    public void getActionLog(Hashtable Result, Hashtable ActionLog) {
        // The action log carries the same title, url and abstract fields as the result log.
        getResultLog(Result, ActionLog);
    }
    /**
     * Language prefixes matched against the first two characters of the locale. The search takes
     * the first match, so a repeated code such as en always selects column 5 and zh column 13.
     */
    private static final String[] languageCodes = {
        "fr",
        "de",
        "es",
        "it",
        "pt",
        "en",
        "sv",
        "da",
        "nb",
        "fi",
        "nl",
        "tr",
        "en",
        "zh",
        "zh",
        "zh",
        "ja",
        "en",
        "en",
        "en",
        "en",
        "es",
        "pt",
        "fr",
        "en",
        "en",
        "us"
    };
    /**
     * Country codes, one per cultureTable row; an entry may list several codes separated by
     * commas. getCultureInfo matches by substring, so 460 finds row 9 through the entry 461,460.
     */
    private static final String[] mobileCountryCodes = {
        "603",
        "722",
        "505",
        "232",
        "426",
        "206",
        "724",
        "302",
        "730",
        "461,460",
        "238",
        "602",
        "244",
        "208",
        "262",
        // Rows 15 to 19 of cultureTable, whose countries have no code here.
        "",
        "",
        "",
        "",
        "",
        "454",
        "404",
        "510",
        "418",
        "272",
        "222",
        "441,440",
        "416",
        "419",
        "415",
        "502",
        "334",
        "604",
        "530",
        "204",
        "242",
        "422",
        "515",
        "330",
        "427",
        "420",
        "525",
        "655",
        "214",
        "240",
        "228",
        "466",
        "520",
        "605",
        "286",
        "424,430,431",
        "235,234",
        "310,311,312,313,314,315,316",
        "734",
        "421"
    };
    // Culture codes, one row per entry of mobileCountryCodes and one column
    // per entry of languageCodes
    private static final String[][] cultureTable = {
        {
            // fr       de       es       it       pt        en
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            //sv       da       nb       fi       nl
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            //tr       en       zh        zh       zh        ja
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            //en       en       en       en       es     pt
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            //fr       en       en
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-ar", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-ar", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-au",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-au", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-au", "en-au", "en-au", "en-au", "es-es", "pt-br",
            "fr-fr", "en-au", "en-us"},
        {
            "fr-fr", "de-at", "es-es", "it-it", "pt-br", "en-at",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-at", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-at", "en-at", "en-at", "en-at", "es-es", "pt-br",
            "fr-fr", "en-at", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-be", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-be",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-be", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-ca", "de-de", "es-es", "it-it", "pt-br", "en-ca",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-ca", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-ca", "en-ca", "en-ca", "en-ca", "es-es", "pt-br",
            "fr-ca", "en-ca", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-in",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-in", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-in", "en-in", "en-in", "en-in", "es-es", "pt-br",
            "fr-fr", "en-in", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-id",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-id", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-id", "en-id", "en-id", "en-id", "es-es", "pt-br",
            "fr-fr", "en-id", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-ie",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-ie", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-ie", "en-ie", "en-ie", "en-ie", "es-es", "pt-br",
            "fr-fr", "en-ie", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-my",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-my", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-my", "en-my", "en-my", "en-my", "es-es", "pt-br",
            "fr-fr", "en-my", "en-us"},
        {
            "fr-fr", "de-de", "es-mx", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-mx", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-nz",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-nz", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-nz", "en-nz", "en-nz", "en-nz", "es-es", "pt-br",
            "fr-fr", "en-nz", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-ph",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-ph", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-ph", "en-ph", "en-ph", "en-ph", "es-es", "pt-br",
            "fr-fr", "en-ph", "en-us"},
        {
            "fr-fr", "de-de", "es-xl", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-xl", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-sg",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-sg", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-sg", "en-sg", "en-sg", "en-sg", "es-es", "pt-br",
            "fr-fr", "en-sg", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-za",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-za", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-za", "en-za", "en-za", "en-za", "es-es", "pt-br",
            "fr-fr", "en-za", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-ch", "de-ch", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-ch", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-es", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-us", "it-it", "pt-br", "en-us",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-us", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-us", "en-us", "en-us", "en-us", "es-us", "pt-br",
            "fr-fr", "en-us", "en-us"},
        {
            "fr-fr", "de-de", "es-xl", "it-it", "pt-br", "en-gb",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-gb", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-gb", "en-gb", "en-gb", "en-gb", "es-xl", "pt-br",
            "fr-fr", "en-gb", "en-us"},
        {
            "fr-fr", "de-de", "es-es", "it-it", "pt-br", "en-xa",
            "sv-se", "da-dk", "nb-no", "fi-fi", "nl-nl",
            "tr-tr", "en-xa", "zh-tw", "zh-hk", "zh-cn", "ja-jp",
            "en-xa", "en-xa", "en-xa", "en-xa", "es-es", "pt-br",
            "fr-fr", "en-xa", "en-us"}
    };

    /**
     * Picks cultureTable[country row][language column], falling back to en-us when the language,
     * the country setting or its row is unknown. For example, locale en-US with country 311 gives
     * column 5 and row 52, whose entry is en-us. Locale fr-CA with country 302 gives row 7, column
     * 0, which is fr-ca.
     */
    public String getCultureInfo() {
        String locale = System.getProperty("microedition.locale");
        // Assumes the property is set and has at least two characters; fr-FR, for example, yields
        // fr.
        String language = locale.substring(0, 2);

        // Verify language
        int l = -1;
        for (int i = 0; i < languageCodes.length; i++) {
            if (languageCodes[i].equals(language)) {
                l = i;
                break;
            }
        }

        if (l == -1) {
            return "en-us";
        }

        // Find country code
        int c = -1;
        // Settings supplies the country code that chooses the row; a null setting falls back to
        // en-us.
        String mcc = Settings.getUserSelectedCountry();

        if (mcc == null) {
            return "en-us";
        }

        for (int i = 0; i < mobileCountryCodes.length; i++) {
            // indexOf finds the code anywhere in the entry, which is how comma-separated lists are
            // searched; the first matching row wins.
            if (mobileCountryCodes[i].indexOf(mcc) != -1) {
                c = i;
                break;
            }
        }

        if (c == -1) {
            return "en-us";
        }


        return cultureTable[c][l];
    }

    /**
     * Fills the {cultureinfo} placeholder in the URL the superclass builds; the culture is
     * computed only when the placeholder is present.
     */
    public String buildUrl(String appid) {
        String url;
        url = super.buildUrl(appid);
        if (url.indexOf("{cultureinfo}") != -1) {
            url = TextWrapUtil.replaceText(url, "{cultureinfo}", getCultureInfo(), true);
        }
        return url;
    }
}
