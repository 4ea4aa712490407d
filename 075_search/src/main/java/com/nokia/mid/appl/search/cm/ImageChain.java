/*
 * Loads images for UI items on a background thread and caches them by URL. The cache and the
 * queued URL/item pairs are static, so every ImageChain shares them, and resetChain or startChain
 * on any instance clears the cache for all. Callers queue work with getImage, then call
 * startChain, which stops any running load, clears the cache and starts this thread. run walks the
 * queue forward, or backward when setStartAtBeginning(false), fetching missing images. After each
 * image it refreshes the constructor listener with true and the extra listeners with false.
 * stopChain requests a stop and blocks until run exits.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.CustomItemListener;
import com.nokia.mid.appl.search.ui.MSUIImage;
import com.nokia.mid.appl.search.util.ImageFetcher;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageChain extends Thread {

	private static Hashtable imageCache = new Hashtable();

	/**
	 * Parallel vectors: the URL at index i belongs to the item at the same index, and getImage
	 * keeps them aligned by appending to both together.
	 */
	private static Vector pendingUrls = new Vector();
	private static Vector pendingImages = new Vector();
	private CustomItemListener listener;
	private Vector listeners;

	private static ImageFetcher imageFetcher = new ImageFetcher(null, null);
	private volatile boolean running;
	private boolean startAtBeginning = true;
	private boolean firstImageLoaded;
	Object starter = null;
	private volatile boolean stopRequested;
	private static Image placeholderImage = null;

	public ImageChain(CustomItemListener cst) {
		resetChain();
		listener = cst;
	}

	public void addListener(CustomItemListener cst) {
		if (listeners == null) {
			listeners = new Vector();
		}
		if (listeners.indexOf(cst) < 0)
			listeners.addElement(cst);
	}

	public void removeListener(CustomItemListener cst) {
		if (listeners != null) {
			listeners.removeElement(cst);
		}

	}
	
	public static Image getPlaceHolderImage() {
		if(placeholderImage == null)
			try {
				// Loaded lazily from a bundled resource. If loading fails, the field stays null
				// and the next call tries again.
				placeholderImage = Image.createImage("/placeholder_image.png");
			} catch (Exception e) {
				placeholderImage = null;
			}
		return placeholderImage;
	}

	public void resetChain() {
		stopChain();
		imageCache.clear();
		pendingUrls.removeAllElements();
		pendingImages.removeAllElements();
		System.gc();
	}

	public void getImage(String imgUrl, MSUIImage img) {
		if (imgUrl == null || imgUrl.length() == 0)
			return;
		Image im = (Image) imageCache.get(imgUrl);
		// A cache hit is applied at once. A miss is only queued, and it is fetched when the chain
		// runs.
		if (im == null) {
			pendingUrls.addElement(imgUrl);
			pendingImages.addElement(img);
		} else {
			img.setImage(im, false);
		}
	}

	public void run() {
		try {
			running = true;
			if (startAtBeginning) {
				int size = pendingUrls.size();
				for (int ii = 0; ii < size; ii++) {
					// Re-checks both sizes on every step because the shared vectors can be cleared
					// while the loop runs. In that case the remaining indices are skipped instead
					// of throwing.
					if (pendingUrls.size() > ii) {
						String imageUrl = (String) pendingUrls.elementAt(ii);
						if (pendingImages.size() > ii) {
							MSUIImage imgItem = (MSUIImage) pendingImages
									.elementAt(ii);

							Image img = (Image) imageCache.get(imageUrl);

							if (img == null) {
								img = ImageFetcher.fetchImage(imageUrl);
								if (img != null) {
									imageCache.put(imageUrl, img);
								}
							}
							// An item is overwritten only if it has no image yet or its reference
							// value equals this URL. That keeps an item already showing a
							// different image from being replaced. A failed fetch can set a null
							// image.
							if (imgItem.getImage() == null) {
								imgItem.setImage(img, false);
							} else if (imgItem.getResultRefValue() != null
									&& imgItem.getResultRefValue().equals(
											imageUrl)) {
								imgItem.setImage(img, false);
							}
							listener.refreshItems(true);
							notifyListeners();
							firstImageLoaded = true;
							starter = null;
							// Checked after each image, so a stop request waits for the current
							// fetch to finish.
							if (stopRequested)
								break;

						}
					}
				}
			} else {
				loadImagesBackward();
			}
			if (listeners != null) {
				// Extra listeners last for only one run, so they must be re-added before the next
				// run.
				listeners.removeAllElements();
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			running = false;
			stopRequested = false;
		}
	}

	private void notifyListeners() {
		if (listeners != null) {
			int size = listeners.size();
			// Iterates from the end, so the loop still works with the indices it has left if a
			// listener removes itself during refreshItems.
			for (int i = size - 1; i >= 0; i--) {
				CustomItemListener cItem = (CustomItemListener) listeners
						.elementAt(i);
				cItem.refreshItems(false);
			}
		}
	}

	/**
	 * Unlike the forward path, it does not re-check vector sizes. Every call returns true.
	 */
	private boolean loadImagesBackward() {
		int size = pendingUrls.size();
		for (int i = size - 1; i > -1; i--) {

			String imageUrl = (String) pendingUrls.elementAt(i);
			MSUIImage imgItem = (MSUIImage) pendingImages.elementAt(i);
			Image img = (Image) imageCache.get(imageUrl);
			if (img == null) {
				img = ImageFetcher.fetchImage(imageUrl);
				if (img != null) {
					imageCache.put(imageUrl, img);
				}
			}
			if (imgItem.getImage() == null) {
				imgItem.setImage(img, false);
			} else if (imgItem.getResultRefValue() != null
					&& imgItem.getResultRefValue().equals(imageUrl)) {
				imgItem.setImage(img, false);
			}
			listener.refreshItems(true);
			notifyListeners();
			firstImageLoaded = true;
			starter = null;
			if (stopRequested)
				return true;

		}
		return true;
	}

	public boolean isRunning() {
		return running;
	}

	public void setStartAtBeginning(boolean val) {
		startAtBeginning = val;
	}

	/**
	 * Return true if first image has been loaded or imagechain has no images to
	 * load (first image is not in chain).
	 */
	public boolean isFirstImageLoaded() {
		// An empty queue counts as loaded, so callers waiting on the first image do not wait
		// forever.
		if (pendingUrls.size() == 0)
			return true;
		return firstImageLoaded;
	}

	public void startChain(Object starter) {
		stopChain();
		imageCache.clear();
		this.starter = starter;
		firstImageLoaded = false;
		// start can be called only once per Thread, so a second startChain on the same instance
		// throws IllegalThreadStateException. A new ImageChain is needed for each run.
		start();
	}

	public Object getStarter() {
		return starter;
	}

	public void stopChain() {
		if (running) {
			stopRequested = true;
			// Polls every 100 ms until run's finally block clears running. This blocks the caller,
			// and it must not be called from the chain's own thread, or it would wait forever.
			while (running) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
			stopRequested = false;
		}
	}
}
