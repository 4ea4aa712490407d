/*
 * Downloads content documents and the resources they reference into persistent storage. It then
 * builds pages, images, media, stylesheets and animations from them, with an in-memory object
 * cache in front of storage. loadRequest fetches the main document, scans its tags to queue the
 * URLs it references, then fetches each queued URL that is not already cached. fetchPage later
 * parses the stored document into a ContentResult. setUrlResolver must be called before fetchPage
 * and most getters, because they resolve names through it. On failure, fetchPage and the decoding
 * getters drop the key from both caches so the next access fetches it again.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ResourceCache implements ContentSource {
	private boolean running = false;
	private UrlResolver urlResolver;
	private ContentRequest currentRequest;
	/**
	 * Cleared by the first logo fetch, so only that fetch goes to the network even when stored
	 * data exists.
	 */
	private boolean firstAttempt = true;
	/**
	 * Holds the resolved URLs of the current logo request; accept returns false for any key in
	 * this list.
	 */
	private Vector retryQueue;
	private final ContentStorage storage;
	private final ObjectCache objectCache;
	private final DataStore settings;
	private final int cacheSize;
	private long maxContentLength;
	private long maxImageSize;
	private final String storeId;
	private final Vector pendingQueue;

	public ResourceCache (AppContext appContext, ContentStorage storage) {
		storage.setOwner(this);
		this.storeId = appContext.getSettings().getStoreId();
		// The content limit defaults to 30 KB, and the image limit defaults to whatever the
		// content limit is.
		this.maxContentLength = appContext.getSettings().getLong("max_content_length", 30 * 1024L);
		this.maxImageSize = appContext.getSettings().getLong("max_image_size", this.maxContentLength);
		cacheSize = appContext.getSettings().getInt("storage_object_cache_size", 50);
		// The first argument is a tenth of the configured size, for example 5 for the default of
		// 50.
		objectCache = new ObjectCache(cacheSize / 10, cacheSize, this);
		this.storage = storage;

		if (CacheManager.getInstance() != null) {
			CacheManager.getInstance().register(this);
		}

		settings = appContext.getDataStore();

		running = true;

		pendingQueue = new Vector(20, 10);
	}

	public final boolean accept (Object event, Object obj) {
		if (retryQueue != null && retryQueue.contains(event)) {
			return false;
		}
		return true;
	}

	public final void onEvicted (Object obj) {
	}

	/**
	 * Takes URLs from the front of the queue and fetches each resolved URL that neither cache
	 * holds. It stops and returns false at the first fetch that yields no data. It also stops when
	 * shut down, or when the request is cancelled, which alone does not mark failure. For logo
	 * requests, every resolved URL is recorded in retryQueue.
	 */
	private boolean loadQueue (Vector queue) {
		boolean cached = true;
		while (!queue.isEmpty() && this.running && !currentRequest.isCancelled()) {
			String browsedUrl = (String) queue.firstElement();
			queue.removeElement(browsedUrl);
			if (browsedUrl != null) {
				String resolved = urlResolver.resolve(browsedUrl);
				if (currentRequest.isLogoRequest()) {
					retryQueue.addElement(resolved);
				}
				CacheEntry item;
				if (!isCached(resolved)) {
					if ((item = fetchEntry(resolved)) == null ||
							item.getData() == null) {
						cached = false;
						break;
					}
				}
				// A .vste entry is scanned again, and its references go to the front of the same
				// queue this loop is draining.
				if (browsedUrl.toLowerCase().endsWith(".vste")) {
					refreshStale(browsedUrl);
				}
			}
		}
		return (cached && this.running);
	}

	public final void setUrlResolver (UrlResolver resolver) {
		this.urlResolver = resolver;
	}

	/**
	 * Returns true only when the main document parses and every queued reference is fetched. The
	 * queue is loaded only while its size is below storage capacity minus the retry entries: with
	 * capacity 20 and one retry URL, up to 18 pending URLs are allowed; more than that leaves the
	 * result false. This method and fetchPage both synchronize on this instance, so currentRequest
	 * cannot change during either one.
	 */
	public final synchronized boolean loadRequest (ContentRequest request) {
		boolean result = false;
		String baseUrl = null;
		if (urlResolver != null) {
			baseUrl = urlResolver.resolve(request.url);
		}

		try {
			if (running && baseUrl != null) {
				currentRequest = request;
				if (currentRequest.isLogoRequest() && retryQueue != null) {
					retryQueue.removeAllElements();
				}
				CacheEntry primary;
				if ((primary = fetchEntry(baseUrl)) != null &&
						primary.getData() != null && queueReferences(primary.getData())) {
					// For each logo request, the retry list starts again holding only the main
					// URL.
					if (currentRequest.isLogoRequest()) {
						if (retryQueue == null) {
							retryQueue = new Vector(4, 2);
						} else {
							retryQueue.removeAllElements();
							retryQueue.trimToSize();
						}
						retryQueue.addElement(baseUrl);
					}
					if (pendingQueue.size() < storage.getCapacity() -
							(retryQueue != null ? retryQueue.size() : 0)) {
						result = loadQueue(pendingQueue);
					}
				}
			}

		} catch (Exception ex) {
			result = false;
		}

		// clean up after error condition
		if (!result && baseUrl != null) {
			// Drops the main document so a failed load is fetched again next time; pendingQueue is
			// emptied in every case.
			removeFromCaches(baseUrl);
		}
		if (pendingQueue != null) {
			pendingQueue.removeAllElements();
		}

		return result;
	}

	private void removeFromCaches (String key) {
		if (objectCache.contains(key)) {
			objectCache.remove(key, true);
		}
		if (storage.contains(key)) {
			storage.remove(key, true);
		}
	}

	private ContentResult createPage (CacheEntry entry, String url) {
		XmlTokenReader parser;
		parser = null;
		if (entry != null) {
			parser = parseDocument(entry.getData());
		}
		ContentResult result;
		result = null;
		if (parser != null) {
			result = new ContentResult(urlResolver, url);
			// Mime type 111 is used for main requests, 112 for private ones and 110 otherwise; the
			// page is kept only if LoaderService both loads and completes it.
			int mimeType = 110;
			if (currentRequest.isMain()) {
				mimeType = 111;
			} else if (currentRequest.isPrivate()) {
				mimeType = 112;
			}

			if (LoaderService.getInstance().load(parser, this, result, mimeType, storeId)) {
				if (!LoaderService.getInstance().complete(result)) {
					result = null;
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Uses only stored data, with no network fetch; a missing or unparsable document returns null
	 * and removes the key from both caches.
	 */
	public final synchronized ContentResult fetchPage (ContentRequest request) {
		String baseUrl = urlResolver.resolve(request.url);
		ContentResult result = null;

		try {
			if (running) {
				// first, try to load the content *document*
				CacheEntry entry = null;
				if ((entry = storage.get(baseUrl)) != null) {
					result = createPage(entry, request.url);
				}
			}
		} catch (Exception ex) {
			result = null;
		}

		// clean up after error condition
		if (result == null) {
			removeFromCaches(baseUrl);
		}

		return result;
	}

	/**
	 * Unregisters from CacheManager and closes storage, ignoring errors from either; once running
	 * is false, loading and most getters do nothing.
	 */
	public final void shutdown() {
		CacheManager ref = CacheManager.getInstance();
		if (ref != null) {
			try {
				ref.unregister(this);
			} catch (Exception ex) {
			}

		}
		running = false;
		try {
			storage.close();
		} catch (Exception ex) {
		}

	}

	/**
	 * Uses the name as the key without resolving it and does not check running. A cached image
	 * refreshes the storage entry's use; otherwise the stored bytes are decoded and cached.
	 * Out-of-memory and decode errors give null, which removes the key from both caches.
	 */
	public final Image getImage (String name) {
		Image image;
		image = null;
		synchronized (objectCache) {
			image = (Image) objectCache.get(name);
			if (image == null) {
				CacheEntry file;
				if ((file = storage.get(name)) != null) {
					byte data[];
					try {
						if ((data = file.getData()) != null) {
							image = ImageDecoder.decode(data, 0, data.length);
							objectCache.put(name, image);
						}
					} catch (OutOfMemoryError err) {
						image = null;
					} catch (Exception ex) {
						image = null;
					}
				}
			} else {
				storage.touch(name);
			}
		}
		if (image == null) {
			removeFromCaches(name);
		}
		return image;
	}

	/**
	 * Returns a handle only when either cache holds the resolved key, marking it used in both;
	 * nothing is decoded here, and a miss removes nothing.
	 */
	public final ImageDrawable getRawContent (String name) {
		ImageDrawable drawable;
		drawable = null;
		if (running) {
			String resolved = urlResolver.resolve(name);
			if (isCached(resolved)) {
				drawable = new ImageDrawable(resolved, this);
				storage.touch(resolved);
				objectCache.markUsed(resolved);
			}
		}
		return drawable;
	}

	/**
	 * Follows the same pattern as getImage but with resolved names: an object-cache hit refreshes
	 * storage use, while a miss parses stored bytes into a media resource and caches it.
	 */
	public final MediaResource getResource (String name) {
		String resolved = urlResolver.resolve(name);
		MediaResource resource;
		resource = null;
		if (running) {
			synchronized (objectCache) {
				resource = (MediaResource) objectCache.get(resolved);
				if (resource == null) {
					CacheEntry entry;
					XmlTokenReader parser;
					if ((entry = storage.get(resolved)) != null &&
							entry.getData() != null && (parser = parseDocument(entry.getData())) != null) {
						MediaFactory.getInstance();
						resource = MediaFactory.parse(parser);
						if (resource != null) {
							objectCache.put(resolved, resource);
						}
					}
				} else {
					storage.touch(resolved);
				}
			}
			if (resource == null) {
				removeFromCaches(resolved);
			}
		}
		return resource;
	}

	/**
	 * An object-cache hit refreshes storage use; a miss parses the stored bytes as a stylesheet
	 * into a ContentRegistry and caches it.
	 */
	public final ContentRegistry getDocument (String name) {
		ContentRegistry document;
		String resolved = urlResolver.resolve(name);
		CacheEntry entry;
		document = null;
		if (running) {
			synchronized (objectCache) {
				document = (ContentRegistry) objectCache.get(resolved);
				if (document == null) {
					if ((entry = storage.get(resolved)) != null && entry.getData() != null) {
						XmlTokenReader parser;
						parser = null;
						if ((parser = parseDocument(entry.getData())) != null) {
							document = StyleSheetParser.getInstance().parseStylesheet(parser);
						}
						if (document != null) {
							objectCache.put(resolved, document);
						}
					}
				} else {
					storage.touch(resolved);
				}
			}
			if (document == null) {
				removeFromCaches(resolved);
			}
		}
		return document;
	}

	public final AnimationResource getSprite (String name) {
		String resolved;
		AnimationResource animation;
		resolved = urlResolver.resolve(name);
		CacheEntry entry;
		entry = storage.get(resolved);
		animation = null;
		if (running) {
			synchronized (objectCache) {
				animation = (AnimationResource) objectCache.get(resolved);
				if (animation == null) {
					XmlTokenReader parser;
					parser = null;
					if (entry != null && entry.getData() != null && (parser = parseDocument(entry.getData())) != null &&
							(animation = AnimationFactory.getInstance().create(parser, this)) != null) {
						objectCache.put(resolved, animation);
					}
				} else {
					storage.touch(resolved);
				}
			}
			if (animation == null) {
				removeFromCaches(resolved);
			}
		}
		return animation;
	}

	/**
	 * Always returns true. It drops the entry when its content no longer parses; otherwise parsing
	 * has already queued the entry's references.
	 */
	private boolean refreshStale (String url) {
		boolean result = true;
		String key = urlResolver.resolve(url);
		CacheEntry entry = fetchEntry(key);
		if (entry != null && entry.getData() != null && !queueReferences(entry.getData())) {
			removeFromCaches(key);
		}
		return result;
	}

	/**
	 * Walks tokens of types 1 and 4. A type-1 HEAD tag sets the request type from its TYPE
	 * attribute: 110 for LOGO, 112 for PRIVATE, and 111 for anything else or a missing value.
	 * SLIDE, IMG, TEXTREF and IMGBUTTON tags queue their resource attributes. Returns false only
	 * when parsing cannot start.
	 */
	private boolean queueReferences (byte content[]) {
		boolean success = true;
		XmlTokenReader parser = parseDocument(content);
		if (parser == null) {
			success = false;
		} else {
			DocumentNode tag = null;
			while (parser != null && (tag = parser.nextToken()) != null) {
				if (tag.getType() == 1 ||
						tag.getType() == 4) {
					String name = null;
					if (tag.getType() == 1 && tag.getName().equals("HEAD")) {
						name = (String) tag.getAttributes().get("TYPE");
						if (name != null && name.equalsIgnoreCase("LOGO")) {
							currentRequest.setType(110);
						} else if (name != null && name.equalsIgnoreCase("PRIVATE")) {
							currentRequest.setType(112);
						} else {
							currentRequest.setType(111);
						}
					} else if (tag.getName().equals("SLIDE")) {
						enqueue((String) tag.getAttributes().get("TEMPLATE"));
						enqueue((String) tag.getAttributes().get("STYLESHEET"));
					} else if (tag.getName().equals("IMG")) {
						enqueue((String) tag.getAttributes().get("SRC"));
					} else if (tag.getName().equals("TEXTREF")) {
						enqueue((String) tag.getAttributes().get("SRC"));
					} else if (tag.getName().equals("IMGBUTTON")) {
						enqueue((String) tag.getAttributes().get("UPIMG"));
						enqueue((String) tag.getAttributes().get("DOWNIMG"));
						enqueue((String) tag.getAttributes().get("SELECTEDIMG"));
					}
				}
			}
		}
		return success;
	}

	/**
	 * Starts from the stored entry or a blank one, and goes to the network when there is no data
	 * or on the first logo fetch. On status 200 the body is stored, raw for keys ending in PNG and
	 * gzip-decoded otherwise, and Last-Modified is recorded. A failed decode or store returns
	 * null. Any other status, such as 304, returns the entry unchanged, possibly with no data.
	 */
	private CacheEntry fetchEntry (String key) {
		CacheEntry entry;
		if ((entry = storage.get(key)) == null) {
			entry = new CacheEntry(key);
		}
		if (entry.getData() == null || firstAttempt && currentRequest.isLogoRequest()) {
			if (currentRequest.isLogoRequest()) {
				firstAttempt = false;
			}
			HttpResponse response;
			if ((response = sendRequest(entry)) != null && response.statusCode == 200) {
				byte data[];
				if ((key.toUpperCase().endsWith("PNG"))) {
					data = response.body;
				} else {
					// retrieve data using inflater/decompressor
					data = readAll(response.body);
				}
				if (data != null) {
					entry.setData(data);
					String timestamp;
					if ((timestamp = response.getHeader("Last-Modified")) != null &&
							!timestamp.equalsIgnoreCase(entry.getLastModified())) {
						entry.setLastModified(timestamp);
					}
					if (!storage.store(entry)) {
						entry = null;
					}
				} else {
					entry = null;
				}
			}
		}
		return entry;
	}

	/**
	 * Adds If-Modified-Since when a Last-Modified value is stored, a Referer built from the app
	 * id, and a size limit: maxImageSize for PNG URLs, or maxContentLength with gzip accepted
	 * otherwise. Logo-block URLs are replaced by the base URL plus logoblock, with the APP_ID,
	 * TRM_TP and CHN_ID parameters.
	 */
	private HttpResponse sendRequest (CacheEntry entry) {
		HttpResponse response;
		response = null;
		if (running) {
			HttpResponse headers = new HttpResponse();
			if (entry.getLastModified() != null && entry.getLastModified().length() > 0) {
				headers.setHeader("If-Modified-Since", entry.getLastModified());
			}
			headers.setHeader("Referer", "/VRA/" + urlResolver.appId + '/');

			long constraint = maxImageSize;
			if (!entry.getUrl().toUpperCase().endsWith("PNG")) {
				headers.setHeader("Accept-Encoding", "gzip");
				constraint = maxContentLength;
			}

			// the endpoint address/target URI
			UriConfig cfg;
			if (isLogoBlock(entry.getUrl())) {
				cfg = new UriConfig(urlResolver.baseUrl + '/' + "logoblock");
				cfg.setParameter("APP_ID", urlResolver.appId);
				cfg.setParameter("TRM_TP", urlResolver.terminalType);
				cfg.setParameter("CHN_ID", urlResolver.channelId);
			} else {
				cfg = new UriConfig(entry.getUrl());
			}

			response = settings.send(cfg, headers, constraint);
		}
		return response;
	}

	private boolean isLogoBlock (String url) {
		if (currentRequest.isLogoRequest() && url.endsWith("logoblock")) {
			return true;
		}
		return false;
	}

	/**
	 * Tries at most twice. On OutOfMemoryError it asks CacheManager to free memory and retries,
	 * while a reader that fails to open returns null at once. Two out-of-memory errors in a row
	 * return null.
	 */
	private XmlTokenReader parseDocument (byte content[]) {
		XmlTokenReader reader;
		reader = null;
		int iterations = 2;

		while (iterations > 0) {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(content);
				if (!(reader = ParserFactory.create()).open(is, storeId)) {
					reader = null;
				}
				break;

			} catch (OutOfMemoryError outOfMemoryError) {
				CacheManager.getInstance().freeMemory();
				reader = null;
				iterations--;
			}

		}

		return reader;
	}

	/**
	 * Wraps the bytes in a GzipStream bounded by maxContentLength; an invalid stream is closed and
	 * null is returned.
	 */
	private InputStream decompress (byte content[]) {
		GzipStream decompressor = null;
		if (content != null) {
			decompressor = new GzipStream(content, maxContentLength);
			if (decompressor.isInvalid()) {
				try {
					decompressor.close();
				} catch (IOException ex) {
				} finally {
					decompressor = null;
				}
			}
		}
		return decompressor;
	}

	/**
	 * Allocates a buffer of the reported available size and reads it in one call; returns null
	 * when decompression fails or the read throws.
	 */
	private byte[] readAll (byte content[]) {
		long timer = System.currentTimeMillis();
		InputStream input = decompress(content);
		byte output[];
		output = null;
		if (input != null) {
			try {
				output = new byte[input.available()];
				input.read(output);
			} catch (IOException ex) {
				output = null;
			}
		}
		return output;
	}

	/**
	 * Skips null and duplicate URLs. A .vste URL goes to the front, so enqueueing x.vste onto
	 * [a.png] gives [x.vste, a.png].
	 */
	private void enqueue (String url) {
		if ((url != null) && (!pendingQueue.contains(url))) {
			if (url.toLowerCase().endsWith(".vste")) {
				pendingQueue.insertElementAt(url, 0);
			} else {
				pendingQueue.addElement(url);
			}
		}
	}

	/**
	 * Evicts a tenth of the object cache, for example 5 of 50 entries; integer division means a
	 * cache with fewer than 10 entries evicts none.
	 */
	public final void trimCache() {
		synchronized (objectCache) {
			evictEntries(objectCache.size() / 10);
		}
	}

	/**
	 * Evicts up to cacheSize of the oldest entries, stopping early when the cache empties.
	 */
	public final void clearCache() {
		evictEntries(cacheSize);
	}

	/**
	 * Takes the lock for each eviction rather than for the whole loop, so other cache users can
	 * run in between; the cache is compacted once at the end.
	 */
	private void evictEntries (int amount) {
		for (int counter = 0; counter < amount; ) {
			synchronized (objectCache) {
				Object entry = objectCache.getOldest();
				if (entry != null) {
					objectCache.evict(entry);
					counter++;
				} else {
					break;
				}
			}
		}
		objectCache.compact();
	}

	/**
	 * An entry in either the object cache or storage counts as cached.
	 */
	private boolean isCached (String key) {
		return (objectCache.contains(key) ||
				storage.contains(key));
	}
}
