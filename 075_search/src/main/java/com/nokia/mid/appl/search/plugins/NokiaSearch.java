/*
 * Parses an RSS-style response of item elements into Result objects and combines result counts
 * over categories. begin resets the counters, reads paging and session values from nsp:channelExt,
 * and sums nsp:mRslt counts into the total until it reaches the first item start tag. Each
 * parseResult call steps past the current item tag, hands the item's child tags to checkParseTag,
 * and stops on the next item tag or at the end of the document. When no category counts were
 * found, parseResult raises the reported results count by one per item.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles specific case of unifying many category search results into a single one.
 */
public class NokiaSearch extends ResultParser {
    
    private static final Debug log = new Debug("Rss");
    private SearchResults searchResults = null;
    private boolean hasCategoryCounts = false;
    private int itemCount = 0;
    public NokiaSearch() {
        super("item");
        name = "Rss";
    }
    public boolean begin(SearchResults resultInfo, InputStream inputStream)
    throws XmlPullParserException, IOException {
        parser.setInput(null);
        itemCount = 0;
        hasCategoryCounts = false;
        // The total starts at 0 so that category counts can be added onto it.
        resultInfo.setTotalResultsAvailable(itemCount);
        searchResults = resultInfo;
        parser.setInput(inputStream, null);
        int event;
        String currentTag = null;
        while (true) {
            event = parser.next();
            currentTag = parser.getName();
            
            if (event == XmlPullParser.START_TAG) {
                
                if ("nsp:channelExt".equals(currentTag)) {
					Hashtable parameters = new Hashtable();
					// numRsltPp, sIndx and sId are read from the parameters collected by
					// parseParams, and each is applied only when present.
					parseParams(this.parser, parameters);
					String retVal = (String) parameters.get("numRsltPp");
					if (retVal != null){
						resultInfo.setResultsReturned(Integer.parseInt(retVal));
					}
					retVal = (String)parameters.get("sIndx");
					if (retVal != null){
						resultInfo.setFirstResultPosition(Integer.parseInt(retVal));
					}
					retVal = (String)parameters.get("sId");
					if (retVal != null){
						sessionId = retVal;
					}
				} 
				
                else if ("nsp:mRslt".equals(currentTag)) {
                    Hashtable parameters = new Hashtable();
                    parseParams(this.parser, parameters);
                    String retVal = (String) parameters.get("cat");
                    if (retVal != null) {
                        // A tot entry sets the total outright, while other categories add their n.
                        // For example, itunes n=3 and tech n=4 give 7, and a later tot of 9
                        // replaces that with 9. A tot entry without n makes parseInt throw.
                        if (retVal.equals("tot")) {
                            
//                          /mServerNokiaSearch/root/nsp:channelExt/nsp:mRslt[tot]/n
                            
                            resultInfo.setTotalResultsAvailable(Integer.parseInt(
                            (String) parameters.get("n")));                         
                        } else {
                            retVal = (String) parameters.get("n");
                            if (retVal != null) {   

//                              /mServerNokiaSearch/root/nsp:channelExt/nsp:mRslt[itunes]/n
//                              /mServerNokiaSearch/root/nsp:channelExt/nsp:mRslt[tech]/n 
                                
                                resultInfo.setTotalResultsAvailable(resultInfo.getTotalResultsAvailable() + Integer.parseInt(retVal));
                                hasCategoryCounts = true;
                            }
                        }
                    }
                    
                }
                else if(rootTag.equals(currentTag)) {
                    // Returns with the parser on the first item start tag. parseResult's first
                    // next() steps past it.
                    return true;
                }
            }
            if (event == XmlPullParser.END_DOCUMENT)
                break;
        }
        return false;
        
    }
    public Result parseResult() throws XmlPullParserException, IOException {
        Result result = new Result();
        try {
            
            int event = 0;
            if ((event = parser.next()) == XmlPullParser.END_DOCUMENT) {
                return null;
            }
            boolean breakflag = false;
            String xmlTagName = "";
            if (event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
            while (!breakflag) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        xmlTagName = parser.getName();
                        // Stops on the following item start tag without consuming it. END_DOCUMENT
                        // also ends the entry, and that result is still returned.
                        if (xmlTagName.equals(rootTag)) {
                            breakflag = true;
                            break;
                        }
                        // Every other start tag inside the item goes to checkParseTag together
                        // with the result being built.
                        checkParseTag(xmlTagName, result);
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        breakflag = true;
                        break;
                }
                if (!breakflag) {
                    event = parser.next();
                }
            }
            
            
        } catch (Exception e) {
            log.printStackTrace(e);
            // Any failure surfaces as an unchecked exception after its stack trace is logged.
            throw new RuntimeException("nokiasearch type result parsing error");
        }
        // Without per-category counts, results returned equals the number of items parsed so far,
        // so it is 3 after the third call.
        if (!this.hasCategoryCounts){
            this.itemCount = this.itemCount+1;
            this.searchResults.setResultsReturned(this.itemCount);
        }
        resetTagNumbers();
        return result;
    }
    /**
     * Maps title to title, link to url and description to abstract, each only when present.
     */
    public void getResultLog(Hashtable attributes, Hashtable logKeys) {
        String xmlTagName;
        xmlTagName = "title";
        if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
            logKeys.put("title", xmlTagName);
        }
        xmlTagName = "link";
        if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
            logKeys.put("url", xmlTagName);
        }
        xmlTagName = "description";
        if ((xmlTagName = (String) attributes.get(xmlTagName)) != null) {
            logKeys.put("abstract", xmlTagName);
        }
    }
    public void getActionLog(Hashtable attributes, Hashtable logKeys) {
        getResultLog(attributes, logKeys);
    }
    
    /**
     * Appends the page and index parameters used for pagination to the query.
     *
	 * @param partiallyCompleteQuery the query built so far
     * @param plugin the plugin the query belongs to
     * @return the query with the pagination parameters appended
	 */
	public String makeFollowupQueryStr(String partiallyCompleteQuery, MSPlugin plugin) {

		// For example, q=x becomes q=x&p={startPage}&i={startIndex}.
		StringBuffer qb = new StringBuffer(partiallyCompleteQuery);
		qb.append("&p={startPage}");
		qb.append("&i={startIndex}");
	    return qb.toString();

	}
}
