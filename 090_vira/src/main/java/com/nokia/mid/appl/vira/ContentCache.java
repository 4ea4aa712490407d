/*
 * Downloads, stores and serves a service's documents, images, fonts, style sheets and templates,
 * keeping parsed objects in an LRU cache in front of a persistent DataStore. isAvailable fetches a
 * document over HTTP, scans it for referenced resources, queues their URLs and fetches those too;
 * load and the get methods then build objects only from what the store holds. show must supply the
 * ServiceConfig before URLs are built, and currentRequest, set by isAvailable, is read by
 * fetchEntry, processDocument and createSource, so isAvailable has to run for a request before
 * load. Memory callbacks evict the oldest cached objects, and release stops further fetching and
 * clears the store.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * Caches item contents
 */
public final class ContentCache implements ResourceProvider, MemoryListener,
        BinaryHandler {

    /**
     * Holds decoded Images and parsed containers, style maps and templates keyed by URL; most
     * accesses lock on this object.
     */
    private final LruCache lruCache;
    private final DataStore store;
    private final HttpClient2 httpClient;
    private final int cacheSize;
    private final String storeKey;
    /**
     * Resource URLs collected by processDocument, deduplicated by addReference, drained by
     * loadQueue and emptied at the end of each isAvailable call.
     */
    private final ObjectQueue queue;
    /**
     * Cleared by release; while false no HTTP request is sent, loadQueue stops and every getter
     * except getImage returns null.
     */
    private boolean active = false;
    private int loadCount = 0;
    private int errorCount = 0;
    private int retryCount = 0;
    private int failCount = 0;
    /**
     * True until the first fetch made for an enabled request; this class never sets it back, so
     * afterwards such requests get stored data without asking the server.
     */
    private boolean revalidate = true;
    private long maxContentLength;
    private long maxImageSize;
    /**
     * URLs fetched for the current enabled request, starting with the main document; created
     * lazily on the first successful enabled request.
     */
    private Vector seenUrls;
    /**
     * Request being served, set by isAvailable; its enabled flag drives revalidation, URL tracking
     * and the logo-block route, and processDocument writes its state.
     */
    private StoredItem currentRequest;
    private ServiceConfig config;

    /**
     * Initializes cache
     * 
     * @param host
     *            application host providing settings and the HTTP client
     * @param store
     *            persistent store for downloaded entries
     */
    public ContentCache(MidletHost host, DataStore store) {
        store.addListener(this);
        this.storeKey = host.getAppEnvironment().getStoreKey();
        // Defaults: content limit 30720, image limit equal to the content limit and 50 cache
        // slots, so the LruCache is built with 5 and 50.
        this.maxContentLength = host.getAppEnvironment().getLong(
                "max_content_length", 30720L);
        this.maxImageSize = host.getAppEnvironment().getLong("max_image_size", this.maxContentLength);
        this.cacheSize = host.getAppEnvironment().getInt(
                "storage_object_cache_size", 50);
        this.lruCache = new LruCache(cacheSize / 10, cacheSize, this);
        this.store = store;
        // Without a memory monitor no memory callbacks arrive, and onLowMemory and
        // onMemoryRecovered stay idle.
        if (MemoryMonitor.getInstance() != null) {
            MemoryMonitor.getInstance().addListener(this);
        }
        this.httpClient = host.getHttpClient();
        active = true;
        queue = new ObjectQueue(20, 10);
    }

    /**
     * Check if given URL is among visited list or not
     */
    public boolean matches(Object url, Object suffix) {
        // True for URLs not yet seen, and for every URL until the first enabled request creates
        // the list.
        if (this.seenUrls != null) {
            return !this.seenUrls.contains(url);
        } else {
            return true;
        }
    }

    public void bind(Object value, Object state) {
    }

    /**
     * Prefixes each queued relative URL via buildUrl and fetches it into the store; queued
     * documents are fetched but not scanned for further references. Stops with false at the first
     * entry without data or once the request has expired, and otherwise returns active, so a
     * release during the loop also yields false.
     */
    private boolean loadQueue(ObjectQueue queue) {

        boolean status = true;
        String url = null;
        while (!queue.isEmpty() && active) {
            url = (String) queue.pop();

            // Null queue items are skipped rather than counted as failures.
            if (url == null) {
                continue;
            }
            
            url = this.config.buildUrl(url);
            
            // Only enabled requests record URLs; isAvailable has created seenUrls before calling
            // here for them.
            if (currentRequest.isEnabled()) {
                this.seenUrls.addElement(url);
            }

            CacheEntry entry = fetchEntry(url);
            if (entry == null || entry.getData() == null
                    || currentRequest.isExpired()) {
                status = false;
                break;
            }
        }

        if (!status) {
            return false;
        } else {
            return active;
        }
    }

    public void show(ServiceConfig config) {
        this.config = config;
    }

    /**
     * True only when the main document was fetched and parsed, the queue check passed and every
     * queued resource was fetched while active; a false result evicts the document's URL.
     */
    public synchronized boolean isAvailable(StoredItem request) {
        String url = null;
        boolean status = false;

        // Build full URL
        url = this.config != null ? this.config.buildUrl(request.name)
                : null;

        // With no config, url stays null: nothing is fetched or evicted and false is returned.
        try {
            if (active && url != null) {

                // Must come before fetchEntry, which reads the request's enabled flag.
                currentRequest = request;

                if (currentRequest.isEnabled() && this.seenUrls != null) {
                    this.seenUrls.removeAllElements();
                }

                // Download and parse
                CacheEntry entry = fetchEntry(url);
                // processDocument also fills the queue with referenced resources and sets the
                // request's state from the HEAD token.
                if (entry != null && entry.getData() != null
                        && processDocument(entry.getData())) {

                    // After a successful parse the seen list is reset to hold only this document.
                    if (currentRequest.isEnabled()) {
                        // Clear it for revalidation
                        if (this.seenUrls == null) {
                            seenUrls = new Vector(4, 2);
                        } else {
                            this.seenUrls.removeAllElements();
                            this.seenUrls.trimToSize();
                        }

                        this.seenUrls.addElement(url);
                    }

                    // Resources are fetched only if the queue is shorter than the store's size
                    // minus the URLs seen; e.g. 3 queued, 10 stored and 1 seen gives 3 < 9 and the
                    // queue loads, while 12 queued leaves status false and the document is
                    // evicted.
                    if (this.queue.size() < this.store.size()
                            - (this.seenUrls != null ? this.seenUrls.size() : 0)) {
                        status = loadQueue(this.queue);
                    }
                }
            }
        } catch (Exception e) {
            status = false;
        }

        /*
         * Remove document from cache if it is unavailable and has data within
         */
        if (!status && url != null) {
            evict(url);
        }

        // Emptying the queue keeps leftovers of a failed or skipped load out of the next request.
        if (this.queue != null) {
            this.queue.clear();
        }

        return status;
    }

    /**
     * Drops the parsed object from memory and marks the stored entry with setFlag instead of
     * deleting it.
     */
    private void evict(String url) {
        // Remove document from in memory cache
        synchronized (lruCache) {
            if (lruCache.containsKey(url)) {
                lruCache.remove(url, true);
            }
        }

        if (store.contains(url)) {
            store.setFlag(url, true);
        }
    }

    /**
     * Returns a holder only if the bytes parse and both PresentationLoader steps succeed,
     * otherwise null; reading currentRequest, it needs an earlier isAvailable.
     */
    private ImageHolder createSource(CacheEntry entry, String name) {

        ImageHolder holder = null;
        ResponseParser parser = null;

        if (entry != null) {
            parser = parse(entry.getData());
        }

        if (parser != null) {

            holder = new ImageHolder(this.config, name);

            /*
             * Load presentation
             */

            int type = 110;
            // Type starts at 110; visible gives 111 and, failing that, hidden gives 112, the same
            // numbers processDocument passes to setState.
            if (currentRequest.isVisible()) {
                type = 111;
            } else if (currentRequest.isHidden()) {
                type = 112;
            }

            if (PresentationLoader.getInstance().loadPresentation(parser, this,
                    holder, type, storeKey)) {
                if (!PresentationLoader.getInstance().load(holder)) {
                    holder = null;
                }
            } else {
                holder = null;
            }
        }

        return holder;

    }

    /**
     * Builds the document from stored bytes only, with no network access; config must be set
     * because buildUrl runs outside the try, and a null result evicts the URL even when inactive.
     */
    public synchronized ImageHolder load(StoredItem request) {
        String url = null;
        ImageHolder holder = null;

        // Build full URL
        url = this.config.buildUrl(
                request.name);

        // Check the cache
        try {
            if (active) {

                CacheEntry entry = store.getEntry(url);

                if (entry != null) {
                    holder = createSource(entry, request.name);
                }
            }

        } catch (Exception e) {
            holder = null;
        }

        /*
         * Remove document from cache if it is unavailable and has data within
         */
        if (holder == null) {
            evict(url);
        }

        return holder;
    }

    /**
     * Order: unhook from memory callbacks, set active false so running loops and later fetches
     * stop, then clear the store; errors in either cleanup step are ignored.
     */
    public void release() {
        MemoryMonitor monitor = MemoryMonitor.getInstance();
        if (monitor != null) {
            try {
                monitor.removeListener(this);
            } catch (Exception e) {
            }
        }

        active = false;

        try {
            store.clear();
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the other getters this keys on url as given, without buildUrl, and ignores active.
     * Decoded images go into the LRU; decoding errors, running out of memory included, give null
     * and evict the URL.
     */
    public Image getImage(String url) {
        Image image = null;

        synchronized (lruCache) {
            image = (Image) lruCache.get(url);
            if (image == null) {
                CacheEntry entry = store.getEntry(url);
                if (entry != null) {
                    byte[] data = entry.getData();

                    try {
                        if (data != null) {
                            image = ImageUtils.createImage(data, 0, data.length);
                            lruCache.put(url, image);
                        }
                    } catch (Exception err) {
                        image = null;
                    } catch (OutOfMemoryError e) {
                        image = null;
                    }
                }
            }
        }

        /*
         * Remove document from cache if it is unavailable and has data within
         */
        if (image == null) {
            evict(url);
        }

        return image;
    }

    /**
     * Only checks that the store holds the full URL and hands FontHolder that URL and this cache;
     * returns null when inactive or absent and never evicts.
     */
    public FontHolder getFont(String url) {
        FontHolder font = null;

        if (active) {
            // Name is equal to the full URL
            String name = this.config.buildUrl(
                    url);
            if (this.store.contains(name)) {
                font = new FontHolder(name, this);
            }
        }

        return font;
    }

    /**
     * Cache-then-store lookup under the full URL; a parsed container is cached, and when none can
     * be built while active the URL is evicted.
     */
    public ScrollingContainer getSprite(String url) {
        String name = this.config.buildUrl(
                url);
        ScrollingContainer sprite = null;

        if (active) {
            synchronized (lruCache) {
                sprite = (ScrollingContainer) lruCache.get(name);
                if (sprite == null) {
                    // Load presentation
                    CacheEntry entry = store.getEntry(name);
                    if (entry != null && entry.getData() != null) {
                        ResponseParser parser = parse(entry.getData());
                        if (parser != null) {

                            // Parse container
                            sprite = MarkupParser.getInstance().parse(parser);
                            if (sprite != null) {
                                lruCache.put(name, sprite);
                            }
                        }
                    }
                }
            }

            /*
             * Remove document from cache if it is unavailable and has data
             * within
             */
            if (sprite == null) {
                evict(name);
            }
        }

        return sprite;
    }

    /**
     * Same lookup as getSprite using StyleSheetParser; a failed parse also leads to eviction.
     */
    public ThemeRegistry getTheme(String url) {
        String name = this.config.buildUrl(
                url);
        ThemeRegistry styleMap = null;

        if (active) {
            synchronized (lruCache) {
                styleMap = (ThemeRegistry) lruCache.get(name);
                if (styleMap == null) {
                    // Load presentation
                    CacheEntry entry = store.getEntry(name);
                    if (entry != null && entry.getData() != null) {

                        ResponseParser parser = parse(entry.getData());
                        if (parser != null) {

                            // Parse presentation
                            styleMap = StyleSheetParser.getInstance().parse(
                                    parser);
                        }

                        if (styleMap != null) {
                            lruCache.put(name, styleMap);
                        }
                    }
                }
            }

            /*
             * Remove document from cache if it is unavailable and has data
             * within
             */
            if (styleMap == null) {
                evict(name);
            }
        }

        return styleMap;
    }

    public Holder getMenu(String url) {
        String name = this.config.buildUrl(
                url);
        // The store entry is read before the active check and the LRU lookup, so it is read even
        // when a cached template is returned.
        CacheEntry entry = store.getEntry(name);
        Holder element = null;

        if (active) {
            synchronized (lruCache) {
                element = (Holder) lruCache.get(name);
                if (element == null && // Load template document
                        entry != null && entry.getData() != null) {
                    ResponseParser parser = parse(entry.getData());
                    if (parser != null) {
                        // The template parser gets this cache as its resource provider.
                        element = TemplateParser.getInstance().parseTemplate(
                                parser, this);
                        if (element != null) {
                            lruCache.put(name, element);
                        }
                    }
                }
            }

            /*
             * Remove document from cache if it is unavailable and has data
             * within
             */
            if (element == null) {
                evict(name);
            }
        }

        return element;
    }

    /**
     * Fetches a slide's template and scans it with processDocument, so its references join the
     * same queue and a HEAD token in it also sets the request's state. An unparsable template is
     * evicted, but the result is true in every case, so the caller's loop keeps going.
     */
    private boolean refresh(String url) {

        String name = this.config.buildUrl(
                url);
        CacheEntry entry = fetchEntry(name);

        boolean status = true;
        if (entry != null && entry.getData() != null
                && !processDocument(entry.getData())) {
            evict(name);
        }

        return status;
    }

    /**
     * Parses given data
     * 
     * @param data
     *            document bytes
     * @return false if the document could not be parsed
     */
    private boolean processDocument(byte[] data) {

        // Walks tokens until they run out or success turns false; a document that does not parse
        // gives false.
        boolean success = true;
        ResponseParser parser = parse(data);
        if (parser == null) {
            success = false;
        }

        for (Element2 element = parser != null ? parser.nextToken() : null; element != null
                && success; element = parser.nextToken()) {

            // Only tokens of type 1 and 4 are examined
            if (element.getType() != 1
                    && element.getType() != 4) {
                continue;
            }

            // A type 1 HEAD sets the request's state case-insensitively: TYPE LOGO gives 110,
            // PRIVATE 112, anything else or no TYPE 111. Other tokens of type 1 or 4 are matched
            // by name, a type 4 HEAD matching none, and each URL attribute goes through
            // addReference, which ignores nulls.
            if (element.getType() == 1
                    && element.getName().equals("HEAD")) {

                String type = (String) element.getAttributes().get("TYPE");
                if (type != null && type.equalsIgnoreCase("LOGO")) {
                    currentRequest.setState(110);
                } else if (type != null && type.equalsIgnoreCase("PRIVATE")) {
                    currentRequest.setState(112);
                } else {
                    currentRequest.setState(111);
                }

            } else if (element.getName().equals("SLIDE")) {

                String url = (String) element.getAttributes().get("TEMPLATE");
                if (url != null) {
                    success = refresh(url);
                }
                addReference((String) element.getAttributes().get("STYLESHEET"));

            } else if (element.getName().equals("IMG")) { // Images
                addReference((String) element.getAttributes().get("SRC"));

            } else if (element.getName().equals("TEXTREF")) {
                addReference((String) element.getAttributes().get("SRC"));

            } else if (element.getName().equals("IMGBUTTON")) { // Buttons
                addReference((String) element.getAttributes().get("UPIMG"));
                addReference((String) element.getAttributes().get("DOWNIMG"));
                addReference((String) element.getAttributes().get("SELECTEDIMG"));
            }

        }

        return success;

    }

    /**
     * Returns the stored entry or a new empty one and goes to the network only when it has no data
     * or revalidation is still pending. A missing or non-200 response returns the entry unchanged:
     * a 304 after If-Modified-Since keeps the stored bytes, while a new entry comes back with null
     * data. A failed decode or store write yields null.
     */
    private CacheEntry fetchEntry(String url) {

        CacheEntry entry = store.getEntry(url);

        if (entry == null) {
            entry = new CacheEntry(url);
        }

        // Example: with revalidate true, an enabled request still refetches stored data once; that
        // sets revalidate false, so later enabled requests and all other requests use stored data
        // directly.
        if (entry.getData() != null && (!revalidate || !currentRequest.isEnabled())) {
            return entry;
        } else if (currentRequest.isEnabled()) {
            this.revalidate = false;
        }

        HttpMessage response = fetchResponse(entry);

        if (response == null || response.getStatus() != 200) {
            return entry;
        }

        byte[] data = null;

        // PNG bodies are kept as received; anything else goes through gzip decoding, and data that
        // does not decode gives null.
        if (url.toUpperCase().endsWith("PNG")) {
            data = response.body;
        } else {
            data = decompress(response.body);
        }

        if (data != null) {

            entry.setData(data);

            // Last-Modified is kept as the entry category and sent back as If-Modified-Since on
            // the next fetch.
            String newtime = response.getHeader("Last-Modified");
            if (newtime != null
                    && !newtime.equalsIgnoreCase(entry.getCategory())) {
                entry.setCategory(newtime);
            }

            // Write to store
            if (!store.put(entry)) {
                entry = null;
            }

        } else {
            entry = null;
        }

        return entry;
    }

    /**
     * The HttpMessage first carries the outgoing headers and is then replaced by what send
     * returns. PNG names get the image size limit, others the content limit plus gzip acceptance.
     * Returns null when inactive.
     */
    private HttpMessage fetchResponse(CacheEntry entry) {
        HttpMessage response = null;
        HttpRequest request = null;

        if (active) {

            response = new HttpMessage();

            if (entry.getCategory() != null && entry.getCategory().length() > 0) {
                response.setHeader("If-Modified-Since", entry
                        .getCategory());
            }

            response.setHeader("Referer", "/VRA/"
                    + this.config.appId + '/');

            long maxLength = maxImageSize;

            // Add gzip encoding
            if (!entry.getName().toUpperCase().endsWith("PNG")) {
                response.setHeader("Accept-Encoding", "gzip");
                maxLength = maxContentLength;
            }

            // For an enabled request a name ending in logoblock is not fetched as named: the
            // request goes to baseUrl/logoblock with the app, terminal and channel ids as
            // parameters.
            if (isLogoBlock(entry.getName())) {
                request = new HttpRequest(this.config.baseUrl + '/'
                        + "logoblock");

                request.addParameter("APP_ID",
                        this.config.appId);

                request.addParameter("TRM_TP",
                        this.config.terminalType);

                request.addParameter("CHN_ID",
                        this.config.channelId);
            } else {
                request = new HttpRequest(entry.getName());
            }

            response = this.httpClient.send(request, response, maxLength);
        }

        return response;
    }

    private boolean isLogoBlock(String url) {
        return currentRequest.isEnabled() && url.endsWith("logoblock");

    }

    /**
     * At most two attempts: an OutOfMemoryError asks the memory monitor, if any, to free resources
     * and retries once, while a parse that reports failure returns null at once. Other exceptions
     * reach the caller.
     */
    private ResponseParser parse(byte[] data) {
        ResponseParser parser = null;

        int tryCount = 2;
        while (tryCount > 0) {
            try {
                InputStream stream = new ByteArrayInputStream(data);
                if (stream != null) {
                    parser = ParserFactory.createParser();
                    if (!parser.parse(stream, storeKey)) {
                        parser = null;
                    }
                } else {
                    parser = null;
                }
                break;

            } catch (OutOfMemoryError e) {
                MemoryMonitor monitor = MemoryMonitor.getInstance();
                if (monitor != null) {
                    monitor.releaseResources();
                }
                parser = null;
                tryCount--;
            }
        }

        return parser;
    }

    /**
     * Decoded output is capped at maxContentLength; a stream flagged corrupt is closed and null
     * returned.
     */
    private InputStream openDecodedStream(byte[] data) {
        InputStream stream = null;

        if (data != null) {

            stream = new GzipInputStream(data, maxContentLength);
            if (((GzipInputStream) stream).isCorrupt()) {

                try {
                    stream.close();
                } catch (IOException e) {
                }
                stream = null;
            }
        }

        return stream;
    }

    /**
     * Reads the decoded content in one read into a buffer sized by available(), relying on the
     * gzip stream to report its full decoded length; undecodable input or an IOException gives
     * null.
     */
    private byte[] decompress(byte[] data) {
        long sTime = System.currentTimeMillis();
        InputStream stream = openDecodedStream(data);
        byte[] result = null;

        if (stream != null) {

            try {
                result = new byte[stream.available()];
                stream.read(result);

            } catch (IOException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Duplicates in the current queue are skipped, so a resource referenced twice in one document
     * is fetched once.
     */
    private void addReference(String url) {
        if (url != null && !this.queue.contains(url)) {
            this.queue.push(url);
        }
    }

    /**
     * Evicts a tenth of the cached objects, e.g. 5 of 50; below 10 entries this rounds to 0 and
     * only trim runs.
     */
    public void onMemoryRecovered() {
        synchronized (lruCache) {
            evictCount(this.lruCache.size() / 10);
        }
    }

    /**
     * Asks for cacheSize evictions; evictCount stops early once the cache is empty.
     */
    public void onLowMemory() {
        evictCount(this.cacheSize);
    }

    /**
     * Takes the lock per entry so other threads can use the cache between evictions; trim runs
     * once after the loop.
     */
    private void evictCount(int count) {
        int index = 0;
        while (index < count) {
            synchronized (lruCache) {
                Object key = this.lruCache.peekOldestKey();
                if (key != null) {
                    this.lruCache.evict(key);
                } else {
                    break;
                }
            }
            index++;
        }

        this.lruCache.trim();
    }
}
