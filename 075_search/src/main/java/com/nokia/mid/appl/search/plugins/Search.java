/*
 * Runs one search for a plugin: it encodes the keyword, builds a request URL from the plugin's
 * query template and the search view's inputs, gets the response from ResultCache or over HTTP,
 * and passes it to the plugin's ResultParser, numbering each result as it goes. search() is the
 * entry point and calls encodeQuery, buildUrl, fetchStream and parseResults in that order. stop()
 * sets the shared stopped flag, and each stage checks it so that a stopped search returns null.
 * SearchManager holds the paging state that parseResults reads and updates.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.cm.HttpConnectionManager;
import com.nokia.mid.appl.search.cm.Log;
import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.UrlEncoder;
import com.nokia.mid.appl.search.ui.MSUIComponent;
import com.nokia.mid.appl.search.ui.MSUIInputBox;
import com.nokia.mid.appl.search.ui.MSUISelectionList;
import com.nokia.mid.appl.search.util.Debug;
import com.nokia.mid.appl.search.util.ResultCache;
import com.nokia.mid.appl.search.util.TextWrapUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class Search {

    private static final Debug log = new Debug("Search");
    /**
     * plugin to use
     */
    private MSPlugin plugin;

    /**
     * HTTP(S) connection manager
     */
    private HttpConnectionManager connectionManager;

    private boolean stopped = false;
    final protected SearchManager searchManager;

    /** encodes the query according to the plugin's encoding type */
    protected final String encodeQuery(String queryStr) {
        // Code 10001 selects the eniro encoder and 10002 the standard URL encoder; any other code
        // returns the text unchanged.
        switch (plugin.encodeType()) {
            case 10001:
                queryStr = UrlEncoder.encode_eniro(queryStr);
                break;
            case 10002:
                queryStr = UrlEncoder.encode(queryStr);
                break;
            default:
                break;

        }
        return queryStr;
    }

    /** Constructs a URL for the search service */
    public String buildUrl(String queryStr, int startIdx, int startPage) {
        String url;
        Hashtable params = new Hashtable();

        // The query is already encoded by this point. {startPage} gets startPage - 1, so with
        // startIdx 20 and startPage 3 the URL receives "20" and "2".
        url = plugin.queryFormat;
        url = TextWrapUtil.replaceText(url, "{searchTerms}", queryStr, true);
        params.put("q", queryStr);
        url = TextWrapUtil.replaceText(url, "{startIndex}", "" + startIdx, true);
        params.put("offset", "" + startIdx);
        url = TextWrapUtil.replaceText(url, "{startPage}", "" + (startPage - 1), true);
        // Each element is both the literal text replaced in the URL and, once its first and last
        // characters are removed, the keyword that getParamValue looks for among the view's
        // components.
        if (plugin.queryParams != null) {
            Enumeration paramsEnum = plugin.queryParams.elements();
            while (paramsEnum.hasMoreElements()) {
                String paramKey = (String) paramsEnum.nextElement();
                url = TextWrapUtil.replaceText(url, paramKey, getParamValue(paramKey), true);
            }
        }
        // The parser fills in system placeholders and the shared secret, and appends the session
        // id, on the relative template before the base URL is put in front.
        url = plugin.resultParser.buildUrl(url);
        plugin.resultParser.setEncodedKeyword(queryStr);

        // The params table is only handed to Log; it does not change the URL.
        params.put("cat", plugin.category);
        params.put("uid", plugin.id);
        params.put("phoneid", Phone.getHashedIMEI());
        params.put("APPVERSION", SearchMIDlet.getMIDletVersion());
        params.put("mcc", Phone.getCurrentMCC());

        Log loger = new Log();
        loger.log(params);

        // The base URL is prepended last, so placeholders inside it are never replaced.
        url = getBaseUrl() + url;
        return url;
    }

    /** Returns base URL for the search service */
    private String getBaseUrl() {
        int i;
        // The first input box (type 102) whose action is 1003 supplies the base URL; with no such
        // box the plugin's queryAddress is used.
        int count = plugin.searchView.getChildrenCount();
        for (i = 0; i < count; i++) {
            // 102: input box component
            if (plugin.searchView.getChildrenAt(i).getType() == 102) {
                MSUIInputBox inputBox = (MSUIInputBox) plugin.searchView.getChildrenAt(i);
                // 1003: input box holding the base url
                if (inputBox.GetAction() == 1003) {
                    return inputBox.getText();
                }
            }
        }
        return plugin.queryAddress;
    }

    /** Returns query parameter's value  */
    private String getParamValue(String paramKey) {
        // Drops the enclosing characters, so a placeholder written as {key} is looked up as key.
        String key = paramKey.substring(1, paramKey.length() - 1);
        int i;
        int count = plugin.searchView.getChildrenCount();
        MSUIComponent component;
        for (i = 0; i < count; i++) {
            component = plugin.searchView.getChildrenAt(i);
            // Only input boxes (102) and selection lists (106) are matched by keyword, and the
            // first match wins. Other component types are skipped, and an empty string comes back
            // when nothing matches.
            switch (component.getType()) {
                case 102: {
                    MSUIInputBox inputBox = (MSUIInputBox) component;
                    if (inputBox.getKeyword().equals(key)) {
                        return encodeQuery(inputBox.getText());
                    }
                    break;
                }
                case 106: {
                    MSUISelectionList selectionList = (MSUISelectionList) component;
                    if (selectionList.getKeyword().equals(key)) {
                        // selection type 3 allows several selected items
                        if (selectionList.getSelectionType() != 3) {
                            return encodeQuery(selectionList.getSelectedValue());
                        } else {
                            // For a multi-select list, the values of every selected item are
                            // joined with no separator, and this branch does not call encodeQuery.
                            StringBuffer result;
                            result = new StringBuffer();
                            boolean indexes[] = selectionList.getSelectedIndexes();
                            for (int j = 0; j < indexes.length; j++) {
                                if (indexes[j] == true) {
                                    result.append(selectionList.getItemValue(j));
                                }
                            }
                            return result.toString();
                        }
                    }
                    break;
                }
            }
        }
        return "";
    }

    /**
     * True from the start of search() until its finally block; stop() does something only while
     * this is set.
     */
    private boolean searching;

    /** Constructs a search with the given plugin */
    public Search(SearchManager sm, MSPlugin plugin) {
        searchManager = sm;
        this.plugin = plugin;
        // The fields are assigned first, but a null plugin still makes construction fail with a
        // RuntimeException.
        if (plugin == null) {
            throw new RuntimeException("Plugin is null");
        }
    }

    /** Establishes connection and fetches input stream */
    final protected InputStream fetchStream(String url, Controller c) {
        // The cache is keyed by request URL. A hit is served without any network access and
        // without checking stopped.
        String data = (String) ResultCache.getResult(url);
        if (data != null) {
            return new ByteArrayInputStream(data.getBytes());
        }

        if (stopped) {
            return null;
        }

        InputStream inputStream = null;
        // The connection manager is created on first use and reused afterwards; stop() clears it,
        // so the next fetch makes a new one.
        HttpConnectionManager cm = connectionManager;
        if (cm == null) {
            cm = new HttpConnectionManager("search");
            connectionManager = cm;
        }
        String postData = null;

        // For POST, everything after plugin.queryAddress becomes the request body, and the request
        // is sent to the controller plugin's address.
        if (plugin.queryType.equals("POST")) {
            postData = TextWrapUtil.removeText(url, plugin.queryAddress, false);
            url = c.getPlugin().queryAddress;
        }
        inputStream = cm.getInputStream(url, postData, c, c.getPlugin().queryType);

        // The whole response is buffered 1 KB at a time so it can be cached and replayed as a
        // ByteArrayInputStream; a read error returns null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int size;
        byte b[] = new byte[1024];
        try {
            while ((size = inputStream.read(b)) != -1) {
                bos.write(b, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Checking again after the download means a stopped search neither caches nor returns the
        // data.
        if (stopped) {
            return null;
        }
        // Bytes are turned into a String with the platform default encoding and back again when
        // replayed.
        data = new String(bos.toByteArray());
        ResultCache.addResult(url, data);
        return new ByteArrayInputStream(data.getBytes());
    }

    /**
     * Stops search
     */
    public synchronized void stop() {
        if (searching) {
            // Closing the connection lets a read blocked in fetchStream fail, which ends that
            // fetch.
            stopped = true;
            if (connectionManager != null) {
                connectionManager.closeConnection();
                connectionManager = null;
            }
            while (!searching) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Parses data form given input stream
     */
    final protected SearchResults parseResults(InputStream iStream, int position, Controller controller) {
        Result r = null;
        SearchResults sr = null;
        try {
            sr = new SearchResults();

            // begin() receives sr and may change the first result position from the response; any
            // value of zero or less is treated as 0.
            int resultNo = position;
            sr.setFirstResultPosition(resultNo);
            // begin() returns false when the document ends before the plugin's root tag appears.
            boolean parseResult = plugin.resultParser.begin(sr, iStream);
            if (!parseResult) {
                return null;
            }
            resultNo = sr.getFirstResultPosition();
            if (resultNo <= 0) {
                resultNo = 0;
            }

            Hashtable indexes = new Hashtable();
            plugin.resultParser.setPage(searchManager.pageNumber());
            int currentPageIndex = searchManager.getCurrentPageIndex();
            // Reads at most plugin.maxResults entries and stops early when the parser returns
            // null.
            for (int i = 0; i < plugin.maxResults; i++) {
                r = plugin.resultParser.parseResult();

                if (stopped) {
                    return null;
                }
                if (r == null) {
                    break;
                }

                // The first result's index is stored as firstPageStartIndex only while the manager
                // still holds -1.
                int index = resultNo + i;
                if (searchManager.firstPageStartIndex() == -1) {
                    searchManager.setFirstPageStartIndex(index);
                }


                r.setIndex(index);
                // On the first page, numbering starts from resultNo. On later pages it starts from
                // the manager's next or previous page index, chosen by direction, and that value
                // becomes the current page index.
                int tmpIndex = resultNo;
                if (!searchManager.isFirstPage()) {
                    tmpIndex = (searchManager.isForward())
                            ? searchManager.getNextPageIndex()
                            : searchManager.getPrevPageIndex();
                    searchManager.setCurrentPageIndex(tmpIndex);
                }

                // When the first page started at 0, the base is shifted by one so numbering begins
                // at 1; with resultNo 0 the first result is numbered 1.
                if (searchManager.firstPageStartIndex() > 0) {
                    indexResult(indexes, r, tmpIndex);
                } else {
                    indexResult(indexes, r, tmpIndex + 1);
                }

                if (stopped) {
                    return null;
                }
                sr.addResult(r);
                controller.resultAvailable(r);
            }
            int visibleResultCount = sr.getDetailVisibleResultCount();
            // The next page index is visible results times page number; for example, 10 visible
            // results on page 2 give 20.
            int nextpageresultcount = visibleResultCount * searchManager.pageNumber();
            searchManager.setNextPageIndex(nextpageresultcount);
            if (searchManager.isForward()) {
                searchManager.setPrevPageIndex(currentPageIndex - searchManager.firstPageStartIndex());
            } else {
                searchManager.setPrevPageIndex(searchManager.getCurrentPageIndex() - searchManager.getPrevPageResultCount() - searchManager.firstPageStartIndex());
            }
            indexes.clear();
        } catch (Exception e) {
            controller.searchFailed(e.toString());
            log.printStackTrace(e);

            return null;
        }
        return sr;
    }

    private void indexResult(Hashtable indexes, Result r, int index) {
        if (r == null || indexes == null) {
            return;
        }

        // When the plugin asks for SYSTEM_INDEXING_AUTO, all visible results share one counter
        // that starts at index and goes up by one, so three visible results from index 1 are
        // numbered 1, 2, 3. Hidden results do not move the counter, but they still skip per-type
        // numbering.
        boolean autoIndex = false;
        try {
            if (plugin.resultParser.parseThis(res_system_indexing_auto)) {
                if (r.isVisibleInDetails()) {
                    String idx = (String) indexes.get(res_system_indexing_auto);
                    if (idx != null) {
                        int i = Integer.parseInt(idx);
                        i++;
                        indexes.remove(idx);
                        idx = "" + i;
                    } else {
                        idx = "" + index;
                    }
                    putIndex(indexes, r, res_system_indexing_auto, res_system_indexing_auto, Integer.parseInt(idx));
                }
                autoIndex = true;
            }

        } catch (Exception ex) {
            System.out.println("INDEXING ERROR!!!");
            ex.printStackTrace();
        }
        // Without auto indexing, only visible results get a per-type detail index.
        if (!autoIndex) {
            if (r.isVisibleInDetails()) {
                index = computeDetailIndex(r, indexes, index);
                r.setDetailIndex(index);
            }
        }
    }

    /**
     * Counters are keyed by the result's nsp:itemExt@type value, or by the default key when that
     * attribute is missing. The first result of a type gets the passed index and each later one
     * the previous value plus one, so types a, b, a with index 1 are numbered 1, 1, 2.
     */
    private int computeDetailIndex(Result r, Hashtable indexes, int index) {
        String tag = null;
        String gen = (String) r.pluginResult.get(res_itemExt_type_numbered);
        if (gen != null) {
            tag = (String) indexes.get(gen);
            if (tag != null) {
                int ind = Integer.parseInt(tag);
                index = ind;
                indexes.remove(gen);
                index++;
            }

        } else {
            gen = res_itemExt_type_default;
            tag = (String) indexes.get(gen);
            if (tag != null) {
                int ind = Integer.parseInt(tag);
                index = ind;
                indexes.remove(gen);
                index++;
            }
        }
        putIndex(indexes, r, gen, res_system_indexing_type, index);
        return index;
    }

    /**
     * Stores the counter in indexes, copies it into the result's table under resKey, and sets the
     * detail index for visible results.
     */
    private static void putIndex(Hashtable indexes, Result r, String indexKey, String resKey, int index) {
        indexes.put(indexKey, "" + index);
        r.pluginResult.put(resKey, "" + index);
        if (r.isVisibleInDetails()) {
            r.setDetailIndex(index);
        }
    }

    /**
     * Initiates search operation
     * @param queryStr search keyword
     * @param position initial result position from global result set
     * @return SearchResults object which contains all the results, null if search operation failed
     */
    public SearchResults search(String queryStr, int position, int pageNo, Controller controller) {
        // Both flags are reset under the same lock that stop() takes.
        synchronized (this) {
            stopped = false;
            searching = true;
        }
        InputStream iStream = null;
        SearchResults sr = null;
        try {

            // The parser gets the raw keyword for display before encoding; the encoded form
            // reaches it later through setEncodedKeyword in buildUrl.
            plugin.resultParser.setDisplayKeyword(queryStr);
            queryStr = encodeQuery(queryStr);
            if (stopped) {
                return null;
            }
            String url = buildUrl(queryStr, position, pageNo);

            if (stopped) {
                return null;
            }

            iStream = fetchStream(url, controller);
            if (iStream == null || stopped) {
                return null;
            }
            sr = parseResults(iStream, position, controller);
            if (stopped) {
                sr = null;
                return null;
            }

        } catch (Exception e) {
            // An exception is reported to the controller, and sr stays null.
            System.out.println("SEARCH");
            controller.searchFailed(e.toString());
            log.printStackTrace(e);
        } finally {
            // This runs on every path, including the early returns, so the stream is closed and
            // searching is cleared.
            try {
                if (iStream != null) {
                    iStream.close();
                }
            } catch (IOException ioe) {
            }
            searching = false;
        }

        return sr;
    }
    /**
     * These are keys into each result's pluginResult table; the default key is the type attribute
     * name followed by "=default".
     */
    private static final String res_system_indexing_auto = "SYSTEM_INDEXING_AUTO";
    private static final String res_itemExt_type_numbered = "nsp:itemExt@type";
    private static final String res_itemExt_type_default = res_itemExt_type_numbered + '=' + "default";
    private static final String res_system_indexing_type = "SYSTEM_INDEXING_TYPE";
}
