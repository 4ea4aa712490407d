package com.nokia.mid.appl.vira;

import java.io.IOException;

/**
 * Device local source, used to manage local data storage and retrieval. In
 * particular, this to remember the available servers user wishes to discover
 * presentations .
 */
public final class CacheManager {

	/** Reader used to look up servers remotely. */
	private ServerLookup reader;

	/** Listener list (of records found). */
	private ListenerList lookup;
	/** Page found in the local cache. */
	private SessionRecord cachedPage = null;

	/** what we're matching when reading cache. */
	private String pageKey;
	/** Page URL. */
	private String pageUrl;

	/** How many records to store. */
	private int maxRecords = 20;

	/** Persistent storage. */
	private RecordStoreCache store = new RecordStoreCache("servercache");

	/** Whether the remote lookup returned records. */
	private boolean stale = false;
	/** Has an attempt to resolve this page been undertaken? */
	private boolean lookedUp = false;

	/**
	 * Creates a cache manager.
	 * @param host
	 *            host object used to request DNS be resolved.
	 */
	public CacheManager(final AppHost host) {
		// The cache is not read until loadPage is called.
		reader = new ServerLookup(host);
	}

	/**
	 * Asks that the given page be retrieved from the cache. If it is not
	 * cached, it is looked up remotely when first requested.
	 * @param dns
	 *            DNS to be found
	 * @param dnsUrl
	 *            URL from which DNS may be requested (if not cached)
	 */
	public final void loadPage(final String dns, final String dnsUrl) {
		// Clears all per-page state so results from the previous page do not carry over.
		this.pageKey = dns;
		this.pageUrl = dnsUrl;
		this.cachedPage = null;
		this.lookup = null;
		ContentSource sources[] = this.store.getRecords();

		this.stale = false;
		lookedUp = false;
		// The first record whose address equals dns wins. Records that fail to deserialize are
		// skipped.
		for (int i = 0; i < sources.length; i++) { // read through all
			ContentSource cs = sources[i];
			SessionRecord rec = null;
			try {
				rec = new SessionRecord();
				// getLength carries the record ID from RecordStoreCache, not a byte count.
				rec.deserialize(cs.getLength(), cs.getData());
				if (rec.getAddress().equals(dns)) {
					cachedPage = rec;
					break;
				}
			} catch (IOException ignore) {
				continue; // goto next
			}
		}
	}

	/**
	 * Returns true if there is a lookup operation running.
	 * @return true if there is a lookup operation running.
	 */
	public final boolean hasLookup() {
		if (lookup != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns whether the remote lookup returned any records.
	 * @return whether the remote lookup returned any records.
	 */
	public final boolean isStale() {
		return this.stale;
	}

	/**
	 * Obtains a page entry matching the URL and DNS specified via load page.
	 * @return a page entry with the given DNS.
	 */
	public final SessionRecord getPage() {
		if (cachedPage != null) {
			return cachedPage;
		}
		// not cached, so look it up remotely once
		if (!lookedUp) {
			// The remote lookup runs at most once per loadPage, even when it returns null.
			lookedUp = true;
			lookup = reader.findServers(this.pageKey, this.pageUrl);
			// stale is true only when the lookup returned at least one record.
			this.stale = (lookup != null && !lookup.isEmpty());
		}

		if (lookup != null) {
			return lookup.getFirst();
		}

		return null;
	}

	/**
	 * Removes a page later discovered to be invalid.
	 */
	public final void removePage() {
		if (lookup != null) {
			// During a lookup this drops the first result so the next getPage returns the
			// following one. Otherwise it deletes the cached record from the store.
			lookup.removeListener(lookup.getFirst());
		} else if (cachedPage != null) {
			store.deleteRecord(cachedPage);
			cachedPage = null;
		}
	}

	/**
	 * Stores the looked-up page in the cache, evicting the oldest entry when
	 * the cache is full.
	 */
	public final void evictOldest() {
		if (lookup != null) {
			SessionRecord rec = lookup.getFirst();
			if (rec == null) {
				return; // none seem to exist
			}
			// A record with a non-negative length is treated as already stored.
			if (rec.getLength() >= 0) {
				return; // exists already
			}

			// see if any sufficiently old to evict
			if (store.count() >= maxRecords) {
				// Runs only when count is 20 or more; a count of -1 on failure never triggers
				// eviction. The record with the smallest timestamp is deleted, and undecodable
				// records are ignored.
				SessionRecord tmp;
				SessionRecord earliest = null;
				// find earliest, then unlink
				ContentSource stuff[] = store.getRecords();
				for (int i = 0; i < stuff.length; i++) {
					try {
						ContentSource bytes = stuff[i];
						tmp = new SessionRecord();
						tmp.deserialize(bytes.getLength(), bytes.getData());
						if (earliest == null
								|| tmp.getTimestamp() < earliest.getTimestamp()) {
							earliest = tmp;
						}
					} catch (IOException ignored) {
					}
				}
				if (earliest != null) {
					store.deleteRecord(earliest);
				}
			}
			// insert at end
			store.addRecord(rec);
		}
	}

	/**
	 * Obtains the page DNS last requested by the cache.
	 * @return the page DNS last requested by the cache.
	 */
	public final String getPageKey() {
		return pageKey;
	}
}
