/*
 * Keeps recent non-null results keyed by URL in a fixed ring of slots, four by default, held in
 * static fields shared across the application. Each add overwrites the oldest slot, and resizing
 * or resetting discards every stored entry.
 */
package com.nokia.mid.appl.search.util;

public class ResultCache {
	
	private static ResultCacheObject[] results = new ResultCacheObject[4];

	private static int nextIndex = 0;
	
	/**
	 * Exists so that the inner ResultCacheObject class, which needs an enclosing instance, can be
	 * constructed.
	 */
	private static ResultCache instance = new ResultCache();
	
	public static int getCacheSize() {
		return results.length;
	}
	
	public static void setCacheSize(int size) {
		results = new ResultCacheObject[size];
		nextIndex = 0;
	}
	
	public static Object getResult(String url) {
		
		for(int i = 0; i < results.length; i++) {
			if(results[i] != null) {
				// Slots are scanned from index 0, so when a URL was added twice the copy in the
				// lower slot wins, which is not necessarily the newer one.
				if(results[i].url.equals(url)) {
					return results[i].result;
				}
			}
		}
		
		return null;
	}

	public static Object getLastResult() {
		// This is the slot just before nextIndex, wrapping around: with 4 slots and nextIndex 0 it
		// is slot 3. It is null before anything has been added.
		return results[(nextIndex + results.length - 1) % results.length];
	}

	public static void addResult(String url, Object result) {
		if(result != null){ 
			results[nextIndex] = instance.new ResultCacheObject(url,result);
			nextIndex = (nextIndex + 1) % results.length;
		}
	}

	public static void reset() {
		results = new ResultCacheObject[results.length];
	}

	public class ResultCacheObject {
		
		public String url;
		public Object result;
		
		
		public ResultCacheObject(String aurl, Object aresult) {
			url = aurl;
			result = aresult;
		}
	}

}
