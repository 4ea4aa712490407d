/*
 * Adds an abstract reset() action to an LCDUI Command. StationList's listener calls reset() when
 * any such command fires.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Fetches a presentation document over HTTP, finds the templates, style sheets and images it
 * names, and downloads them into the record store. Later calls turn stored bytes into parsed
 * objects. loadRequest is the entry point: it sets currentRequest, fetches and validates the main
 * document, which fills pendingQueue, then loadQueue downloads each queued path. getContent,
 * getImage, getTemplate, getResource and getFont look in imageCache first, parse the raw store
 * record on a miss and cache the result. On failure they purge the URL from both caches.
 * setRequestContext must come before any call that resolves a URL, and close makes the loader
 * inactive.
 */
public final class ContentLoader implements Filter {
    private final HttpClient storage;
    private final Vector pendingQueue;
    /**
     * Resolved URLs fetched for the current cached request. It is null until the first cached
     * request succeeds, and accepts rejects any key listed here.
     */
    private Vector requestedPaths;
    private final String userAgent;
    /**
     * Set by loadRequest. fetchEntry, isLogoBlock, openContent and validateDocument read it, so
     * they need a request to have started.
     */
    private CacheEntry currentRequest;
    /**
     * Holds parsed objects of several kinds keyed by resolved URL: images, templates, style
     * registries and template holders. Each getter casts the value back to its own kind.
     */
    private final LruCache imageCache;
    private final int cacheSize;
    private final RmsCache resourceStore;
    /**
     * Download byte limits handed to the HTTP client. The image limit defaults to the content
     * limit, which is 30720 unless configured.
     */
    private long maxContentLength;
    private long maxImageSize;
    private boolean active = false;
    /**
     * Cleared by the first cached request that reaches fetchEntry, so only that one download
     * ignores data that is already stored.
     */
    private boolean firstLoad = true;
    private RequestContext requestContext;

    public ContentLoader(AppHost host, RmsCache store) {
        store.setListener(this);
        this.userAgent = host.getMidlet().getEncoding();
        this.maxContentLength = host.getMidlet().getLongSetting("max_content_length", 30720L);
        this.maxImageSize = host.getMidlet().getLongSetting("max_image_size", this.maxContentLength);
        this.cacheSize = host.getMidlet().getIntProperty("storage_object_cache_size", 50);
        // With the default size of 50, the cache is built with 5 (a tenth) and 50.
        this.imageCache = new LruCache(this.cacheSize / 10, this.cacheSize, this);
        this.resourceStore = store;
        if (MemoryMonitor.getInstance() != null) {
            MemoryMonitor.getInstance().addListener(this);
        }

        this.storage = host.getNavigator();
        this.active = true;
        this.pendingQueue = new Vector(20, 10);
    }

    /**
     * With no cached request tracked, every key is accepted; otherwise any URL fetched for the
     * current cached request is refused.
     */
    public final boolean accepts(Object key, Object value) {
        return this.requestedPaths == null ? true : !this.requestedPaths.contains(key);
    }

    public final void process(Object value) {
    }

    /**
     * Drains the queue front first while the loader is active and the current request has not
     * expired. The for-update resets success after every pass, including skipped null paths, so
     * only the break on a failed fetch leaves it false. An empty queue yields true if still
     * active. Fetching a .vste path runs refreshIfStale, which can put further paths at the front
     * of this same queue.
     */
    private boolean loadQueue(Vector queue) {
        boolean success = true;
        for (; !queue.isEmpty() && this.active && !this.currentRequest.isExpired(); success = true) {
            String path = (String)queue.firstElement();
            queue.removeElement(path);
            if (path == null) {
                continue;
            }

            String resolvedUrl = this.requestContext.resolve(path);
            if (this.currentRequest.isCached()) {
                // requestedPaths is non-null here because loadRequest creates it for cached
                // requests before calling this method.
                this.requestedPaths.addElement(resolvedUrl);
            }

            // A path already held in memory or in the store is not downloaded again.
            if (!this.isCached(resolvedUrl)) {
                StoredRecord entry = this.fetchEntry(resolvedUrl);
                if (entry == null || entry.getData() == null) {
                    success = false;
                    break;
                }
            }

            if (path.toLowerCase().endsWith(".vste")) {
                this.refreshIfStale(path);
            }
        }

        return success && this.active;
    }

    public final void setRequestContext(RequestContext context) {
        this.requestContext = context;
    }

    /**
     * Fetches and validates the main document, which fills pendingQueue and sets the request
     * state, then downloads the queued resources. On failure the main URL is purged from both
     * caches. Any exception counts as failure. pendingQueue is always emptied before returning, so
     * the next request starts clean.
     */
    public final synchronized boolean loadRequest(CacheEntry entry) {
        boolean result = false;
        // With no request context set, resolvedUrl stays null, so nothing is loaded, nothing is
        // purged and the result is false.
        String resolvedUrl = this.requestContext != null ? this.requestContext.resolve(entry.url) : null;

        try {
            if (this.active && resolvedUrl != null) {
                this.currentRequest = entry;
                if (this.currentRequest.isCached() && this.requestedPaths != null) {
                    this.requestedPaths.removeAllElements();
                }

                StoredRecord record = this.fetchEntry(resolvedUrl);
                if (record != null && record.getData() != null && this.validateDocument(record.getData())) {
                    if (this.currentRequest.isCached()) {
                        if (this.requestedPaths == null) {
                            this.requestedPaths = new Vector(4, 2);
                        } else {
                            this.requestedPaths.removeAllElements();
                            this.requestedPaths.trimToSize();
                        }

                        this.requestedPaths.addElement(resolvedUrl);
                    }

                    // Room left in the store after the paths already tracked; for example, a
                    // maximum of 20 with 1 tracked URL allows a queue of at most 18. A queue that
                    // large or larger fails without any download.
                    int queueCapacity = this.resourceStore.getMaxStoreCount()
                            - (this.requestedPaths != null ? this.requestedPaths.size() : 0);
                    result = this.pendingQueue.size() < queueCapacity ? this.loadQueue(this.pendingQueue) : false;
                }
            }
        } catch (Exception ex) {
            result = false;
        }

        if (!result && resolvedUrl != null) {
            this.removeFromCaches(resolvedUrl);
        }

        if (this.pendingQueue != null) {
            this.pendingQueue.removeAllElements();
        }

        return result;
    }

    /**
     * Drops the URL from both the parsed-object cache and the raw record store, so isCached is
     * false for it afterwards.
     */
    private void removeFromCaches(String resolvedUrl) {
        if (this.imageCache.containsKey(resolvedUrl)) {
            this.imageCache.removeKey(resolvedUrl, true);
        }

        if (this.resourceStore.containsStore(resolvedUrl)) {
            this.resourceStore.discardStore(resolvedUrl, true);
        }
    }

    /**
     * Parses the stored document and builds a Sequence in two steps, loadPresentation then load. A
     * parse failure or a false result from either step gives null.
     */
    private Sequence openContent(StoredRecord record, String url) {
        XmlTokenReader tokenReader = null;
        Sequence sequence = null;

        if (record != null) {
            tokenReader = this.parseDocument(record.getData());
        }

        if (tokenReader != null) {
            sequence = new Sequence(this.requestContext, url);
            // Picks 111 for a stored request, else 112 for a pending one, else 110; these are the
            // same codes validateDocument sets from the HEAD TYPE.
            int loadMode = this.currentRequest.isStored()
                    ? 111
                    : (this.currentRequest.isPending() ? 112 : 110);
            boolean loaded = PresentationParser.getInstance().loadPresentation(tokenReader, this, sequence,
                    loadMode, this.userAgent);
            if (loaded) {
                loaded = PresentationParser.getInstance().load(sequence);
                if (loaded) {
                    return sequence;
                }
            }

            sequence = null;
        }

        return sequence;
    }

    /**
     * Takes the raw main document from the store and builds its Sequence. A missing record, a
     * parse failure or any exception returns null and purges the URL. The request context must
     * already be set, because resolve is called before the try.
     */
    public final synchronized Sequence getContent(CacheEntry entry) {
        String resolvedUrl = this.requestContext.resolve(entry.url);
        Sequence sequence = null;

        try {
            if (this.active) {
                StoredRecord record = this.resourceStore.takeStore(resolvedUrl);
                if (record != null) {
                    sequence = this.openContent(record, entry.url);
                }
            }
        } catch (Exception ex) {
            sequence = null;
        }

        if (sequence == null) {
            this.removeFromCaches(resolvedUrl);
        }

        return sequence;
    }

    /**
     * Unregisters from the memory monitor and marks the loader inactive, which stops loadQueue,
     * loadRequest, download and the getters from doing work. Errors from either cleanup step are
     * ignored.
     */
    public final void close() {
        MemoryMonitor monitor = MemoryMonitor.getInstance();
        if (monitor != null) {
            try {
                monitor.removeListener(this);
            } catch (Exception ex) {
            }
        }

        this.active = false;
        try {
            this.resourceStore.clearUsedSpace();
        } catch (Exception ex) {
        }
    }

    /**
     * On a cache miss the image is decoded from the raw record. On a hit, the raw record's
     * store is only touched.
     */
    public final Image getImage(String url) {
        // The URL is used as given, not resolved; openStream gives ImageItem the already-resolved
        // URL.
        Image image = null;

        synchronized (this.imageCache) {
            image = (Image) this.imageCache.take(url);
            if (image == null) {
                StoredRecord record = this.resourceStore.takeStore(url);
                if (record != null) {
                    byte[] data = record.getData();

                    try {
                        if (data != null) {
                            image = ResourceLoader.createImage(data, 0, data.length);
                            // The decoded image goes into the parsed-object cache, so later calls
                            // skip decoding.
                            this.imageCache.put(url, image);
                        }
                    } catch (Exception ex) {
                        image = null;
                    } catch (OutOfMemoryError ex) {
                        image = null;
                    }
                }
            } else {
                this.resourceStore.removeStore(url);
            }
        }

        if (image == null) {
            // A failed image is purged from both caches, so openStream will not offer it again.
            this.removeFromCaches(url);
        }

        return image;
    }

    /**
     * Returns an ImageItem only for a URL already held in either cache; this method never
     * downloads. On a hit the raw record is removed and the cached entry is touched.
     */
    public final ImageItem openStream(String url) {
        ImageItem item = null;
        if (this.active) {
            String resolvedUrl = this.requestContext.resolve(url);
            if (this.isCached(resolvedUrl)) {
                item = new ImageItem(resolvedUrl, this);
                this.resourceStore.removeStore(resolvedUrl);
                this.imageCache.touch(resolvedUrl);
            }
        }

        return item;
    }

    /**
     * Same pattern as getImage, but the stored bytes are parsed as XML with TextParser. When
     * inactive it returns null without purging anything.
     */
    public final ScrollableList getTemplate(String url) {
        String resolvedUrl = this.requestContext.resolve(url);
        ScrollableList template = null;

        if (this.active) {
            synchronized (this.imageCache) {
                template = (ScrollableList) this.imageCache.take(resolvedUrl);
                if (template == null) {
                    StoredRecord record = this.resourceStore.takeStore(resolvedUrl);
                    if (record != null && record.getData() != null) {
                        XmlTokenReader reader = this.parseDocument(record.getData());
                        if (reader != null) {
                            template = TextParser.getInstance().parseText(reader);
                            if (template != null) {
                                this.imageCache.put(resolvedUrl, template);
                            }
                        }
                    }
                } else {
                    this.resourceStore.removeStore(resolvedUrl);
                }
            }

            if (template == null) {
                this.removeFromCaches(resolvedUrl);
            }
        }

        return template;
    }

    /**
     * Same pattern again, parsing the stored bytes with StyleSheetParser into a ResourceRegistry.
     */
    public final ResourceRegistry getResource(String url) {
        String resolvedUrl = this.requestContext.resolve(url);
        ResourceRegistry resource = null;

        if (this.active) {
            synchronized (this.imageCache) {
                resource = (ResourceRegistry) this.imageCache.take(resolvedUrl);
                if (resource == null) {
                    StoredRecord record = this.resourceStore.takeStore(resolvedUrl);
                    if (record != null && record.getData() != null) {
                        XmlTokenReader reader = this.parseDocument(record.getData());
                        if (reader != null) {
                            StyleSheetParser parser = StyleSheetParser.getInstance();
                            resource = parser.parseStyleSheet(reader);
                        }

                        if (resource != null) {
                            this.imageCache.put(resolvedUrl, resource);
                        }
                    }
                } else {
                    this.resourceStore.removeStore(resolvedUrl);
                }
            }

            if (resource == null) {
                this.removeFromCaches(resolvedUrl);
            }
        }

        return resource;
    }

    /**
     * Like getResource but with TemplateParser. The raw record is taken from the store before the
     * active check and before the memory cache is consulted.
     */
    public final ContextHolder getFont(String url) {
        String resolvedUrl = this.requestContext.resolve(url);
        StoredRecord record = this.resourceStore.takeStore(resolvedUrl);
        ContextHolder font = null;

        if (this.active) {
            synchronized (this.imageCache) {
                font = (ContextHolder) this.imageCache.take(resolvedUrl);
                if (font == null) {
                    XmlTokenReader reader = null;
                    if (record != null && record.getData() != null) {
                        reader = this.parseDocument(record.getData());
                    }

                    if (reader != null) {
                        TemplateParser parser = TemplateParser.getInstance();
                        font = parser.parseTemplate(reader, this);
                        if (font != null) {
                            this.imageCache.put(resolvedUrl, font);
                        }
                    }
                } else {
                    this.resourceStore.removeStore(resolvedUrl);
                }
            }

            if (font == null) {
                this.removeFromCaches(resolvedUrl);
            }
        }

        return font;
    }

    /**
     * Fetches the referenced .vste document, downloading it if needed. validateDocument queues the
     * paths it names and resets the request state from its HEAD. A document that cannot be parsed
     * is purged. The result is always true.
     */
    private boolean refreshIfStale(String url) {
        String resolvedUrl = this.requestContext.resolve(url);
        StoredRecord record = this.fetchEntry(resolvedUrl);
        if (record != null && record.getData() != null && !this.validateDocument(record.getData())) {
            this.removeFromCaches(resolvedUrl);
        }

        return true;
    }

    /**
     * Returns false only when the bytes cannot be opened as a token stream; tag content never
     * makes it false. Every tag is read until nextToken returns null. For example, an empty IMG
     * tag with SRC "a.png" appends "a.png" to pendingQueue, and a SLIDE with TEMPLATE "t.vste"
     * puts "t.vste" at the front. Tag names are matched case-sensitively; the TYPE value is
     * matched ignoring case.
     */
    private boolean validateDocument(byte[] data) {
        XmlTokenReader reader = this.parseDocument(data);
        boolean valid = true;
        if (reader == null) {
            valid = false;
        } else {
            for (XmlTokenReader currentReader = reader; (reader = currentReader) != null;
                    currentReader = reader) {
                XmlTag tag = reader.nextToken();
                if (tag == null) {
                    break;
                }

                // Only START_TAG and EMPTY_TAG tokens are inspected; HEAD only as a START_TAG.
                if (tag.getType() == XmlTag.START_TAG || tag.getType() == XmlTag.EMPTY_TAG) {
                    if (tag.getType() == XmlTag.START_TAG && tag.getName().equals("HEAD")) {
                        String type = (String) tag.getAttributes().get("TYPE");
                        if (type != null && type.equalsIgnoreCase("LOGO")) {
                            this.currentRequest.setState(110);
                        } else if (type != null && type.equalsIgnoreCase("PRIVATE")) {
                            this.currentRequest.setState(112);
                        } else {
                            this.currentRequest.setState(111);
                        }
                    } else if (tag.getName().equals("SLIDE")) {
                        this.enqueuePath(
                                (String) tag.getAttributes().get("TEMPLATE"));
                        this.enqueuePath(
                                (String) tag.getAttributes().get("STYLESHEET"));
                    } else if (tag.getName().equals("IMG")) {
                        this.enqueuePath((String) tag.getAttributes().get("SRC"));
                    } else if (tag.getName().equals("TEXTREF")) {
                        this.enqueuePath((String) tag.getAttributes().get("SRC"));
                    } else if (tag.getName().equals("IMGBUTTON")) {
                        this.enqueuePath(
                                (String) tag.getAttributes().get("UPIMG"));
                        this.enqueuePath(
                                (String) tag.getAttributes().get("DOWNIMG"));
                        this.enqueuePath(
                                (String) tag.getAttributes().get("SELECTEDIMG"));
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Returns the stored record, downloading it when it has no data, or once for the first cached
     * request. Any non-200 answer, such as one to If-Modified-Since, returns the existing record
     * unchanged. A 200 body that fails to inflate, or a record the store refuses, gives null.
     */
    private StoredRecord fetchEntry(String url) {
        StoredRecord record = this.resourceStore.takeStore(url);
        if (record == null) {
            record = new StoredRecord(url);
        }

        if (record.getData() == null || this.firstLoad && this.currentRequest.isCached()) {
            if (this.currentRequest.isCached()) {
                this.firstLoad = false;
            }

            Headers headers = this.download(record);
            if (headers != null && headers.statusCode == 200) {
                byte[] data = null;
                // Any URL ending in PNG, in any case, is kept raw; everything else is treated as
                // gzip data.
                if (url.toUpperCase().endsWith("PNG")) {
                    data = headers.body;
                } else {
                    data = this.inflate(headers.body);
                }

                if (data != null) {
                    record.setData(data);
                    String lastModified = headers.get("Last-Modified");
                    // Last-Modified is kept as the record label, and download sends it back as
                    // If-Modified-Since.
                    if (lastModified != null
                            && !lastModified.equalsIgnoreCase(record.getLabel())) {
                        record.setLabel(lastModified);
                    }

                    if (this.resourceStore.put(record)) {
                        return record;
                    }
                }

                record = null;
            }
        }

        return record;
    }

    /**
     * Builds the request headers and endpoint and performs the GET through the client obtained
     * from the host navigator. An inactive loader returns null.
     */
    private Headers download(StoredRecord entry) {
        Headers responseHeaders = null;
        if (this.active) {
            Headers requestHeaders = new Headers();
            if (entry.getLabel() != null && entry.getLabel().length() > 0) {
                requestHeaders.put("If-Modified-Since", entry.getLabel());
            }

            requestHeaders.put("Referer", "/VRA/" + this.requestContext.appId + '/');
            // PNG names use the image size limit and ask for no compression; everything else asks
            // for gzip and uses the content limit.
            long maxSize = this.maxImageSize;
            if (!entry.getName().toUpperCase().endsWith("PNG")) {
                requestHeaders.put("Accept-Encoding", "gzip");
                maxSize = this.maxContentLength;
            }

            Endpoint endpoint = null;
            // A logo block is fetched from the server's logoblock endpoint with the application,
            // terminal type and channel ids as parameters, instead of from its own URL.
            if (this.isLogoBlock(entry.getName())) {
                endpoint = new Endpoint(this.requestContext.serverUrl + '/' + "logoblock");
                endpoint.addParameter("APP_ID", this.requestContext.appId);
                endpoint.addParameter("TRM_TP", this.requestContext.terminalType);
                endpoint.addParameter("CHN_ID", this.requestContext.channelId);
            } else {
                endpoint = new Endpoint(entry.getName());
            }

            responseHeaders = this.storage.get(endpoint, requestHeaders, maxSize);
        }

        return responseHeaders;
    }

    private boolean isLogoBlock(String url) {
        return this.currentRequest.isCached() && url.endsWith("logoblock");
    }

    /**
     * Tries twice. Running out of memory notifies the monitor and retries once. A false result
     * from open returns null at once, without a retry.
     */
    private XmlTokenReader parseDocument(byte[] data) {
        XmlTokenReader tokenReader = null;
        int attempts = 2;

        // On running out of memory, free memory and retry once more
        while (attempts > 0) {
            try {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                tokenReader = DocumentFactory.create();
                if (!tokenReader.open(stream, this.userAgent)) {
                    tokenReader = null;
                }
                break;
            } catch (OutOfMemoryError ex) {
                MemoryMonitor.getInstance().notifyRecovered();
                tokenReader = null;
                attempts--;
            }
        }

        return tokenReader;
    }

    /**
     * The stream is capped at the content byte limit; a corrupt stream is closed and null is
     * returned. Null input gives null.
     */
    private InputStream openGzipStream(byte[] data) {
        GzipInputStream gzipStream = null;
        if (data != null) {
            gzipStream = new GzipInputStream(data, this.maxContentLength);
            if (gzipStream.isCorrupt()) {
                try {
                    gzipStream.close();
                    gzipStream = null;
                } catch (IOException ex) {
                    gzipStream = null;
                }
            }
        }

        return gzipStream;
    }

    /**
     * Allocates a buffer of the size the stream reports as available and fills it with a single
     * read. An IO error gives null.
     */
    private byte[] inflate(byte[] data) {
        byte[] result = null;
        System.currentTimeMillis();
        InputStream inputStream = this.openGzipStream(data);
        if (inputStream != null) {
            try {
                result = new byte[inputStream.available()];
                inputStream.read(result);
            } catch (IOException ex) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Null and duplicate paths are ignored. .vste paths go to the front, so they load first, the
     * latest one first. For example, adding a.png, t.vste, b.png and u.vste in that order gives
     * [u.vste, t.vste, a.png, b.png].
     */
    private void enqueuePath(String path) {
        if (path != null && !this.pendingQueue.contains(path)) {
            if (path.toLowerCase().endsWith(".vste")) {
                this.pendingQueue.insertElementAt(path, 0);
            } else {
                this.pendingQueue.addElement(path);
            }
        }
    }

    /**
     * Evicts a tenth of the current entries, rounded down; for example, 47 entries give 4. Fewer
     * than 10 evicts none, but the cache is still compacted.
     */
    public final void evictSomeCache() {
        synchronized (this.imageCache) {
            this.evictEntries(this.imageCache.size() / 10);
        }
    }

    /**
     * Asks for as many evictions as the cache capacity allows; evictEntries stops early once the
     * cache is empty.
     */
    public final void clearCache() {
        this.evictEntries(this.cacheSize);
    }

    /**
     * Removes the oldest entries one by one, taking the lock for each removal so other threads can
     * get in between. It stops when count is reached or no entry is left, then compacts outside
     * the lock.
     */
    private void evictEntries(int count) {
        int evicted = 0;

        while (evicted < count) {
            synchronized (this.imageCache) {
                Object victim = this.imageCache.getOldestValue();
                if (victim != null) {
                    this.imageCache.remove(victim);
                    evicted++;
                } else {
                    break;
                }
            }
        }

        this.imageCache.compact();
    }

    private boolean isCached(String url) {
        return this.imageCache.containsKey(url) || this.resourceStore.containsStore(url);
    }
}
