/*
 * A background loader loop. submit queues content requests under a shared lock and wakes the
 * thread running run. That thread pops each request, loads it through the resource cache, reports
 * status to the request's listener and hands displayable results to the result sink. start must be
 * called before submissions are accepted, because it sets the running flag, installs the URL
 * resolver and queues the initial logo-block request. stop and cancel clear the queue and refuse
 * later submissions. terminate ends the loop, after which the loader is shut down and released.
 */
package com.nokia.mid.appl.vira;

public final class RequestWorker implements Runnable {
	/**
	 * 0 before run, 1 while looping and -1 after terminate; the loop continues only while the
	 * value is 1.
	 */
	private int state = 0;
	private ResultSink consumer = null;
	private ResourceCache loader = null;
	private final RequestQueue requestQueue;
	private boolean running = false;
	private AppContext2 listener = null;
	/**
	 * Static, so every worker shares one monitor for its queue and flags.
	 */
	private static final int[] lock = new int[0];

	public RequestWorker (ResultSink consumer, AppContext2 listener, ResourceCache loader) {
		requestQueue = new RequestQueue(2, 2);
		this.consumer = consumer;
		this.listener = listener;
		this.loader = loader;
	}

	public final void stop() {
		synchronized (lock) {
			running = false;
			clearQueue();
		}
	}

	public final void cancel() {
		synchronized (lock) {
			running = false;
			clearQueue();
		}
	}

	public final int getState() {
		return state;
	}

	public final void submit (ContentRequest request) {
		synchronized (lock) {
			if (canSubmit(request)) {
				requestQueue.push(request);

				lock.notifyAll();
			}
		}
	}

	private boolean canSubmit (ContentRequest request) {
		// Rejects the request when the worker is not started, when the request is cancelled, or
		// when it asks for display and the sink already shows it.
		return (running && !request.isCancelled() && !(request.isDisplayRequested() && consumer.isCurrent(request)));
	}

	public final void start (String primaryUrl, String secondaryUrl, String sessionId, String countryId) {
		synchronized (lock) {
			UrlResolver resolver = new UrlResolver(primaryUrl, sessionId, secondaryUrl, countryId);
			loader.setUrlResolver(resolver);

			// set worker started flag
			running = true;

			clearQueue();
			ContentRequest request =
					ContentRequest.create("logoblock",
							0L, 0L, Long.MAX_VALUE, (byte) 0, null, 0, 0, true);

			// Type 110 is also the value the cache sets for documents whose HEAD type is LOGO. The
			// nested submit re-enters the lock, which is allowed because Java monitors are
			// reentrant.
			request.setType(110);
			submit(request);
		}
	}

	private void clearQueue() {
		synchronized (lock) {
			requestQueue.clear();
		}
	}

	public final void run() {
		try {
			ContentRequest request = null;

			state = 1;

			while (state == 1) {
				// get the next page load request off queue
				synchronized (lock) {
					request = (ContentRequest) requestQueue.pop();
					// Checks state under the lock before waiting; terminate's notifyAll, also
					// taken under the lock, wakes a waiting loop so it can see state -1.
					if (request == null && state == 1) {
						// wait for new load requests
						try {
							lock.wait();
						} catch (InterruptedException ex) {
						}
					}
				}
				// Runtime exceptions from one request are dropped so the loop moves on to the next
				// request.
				if (request != null) {
					try {
						process(request);
					} catch (RuntimeException ex) {
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			// shut down the loader and release it
			loader.shutdown();
			loader = null;
		}
	}

	private void process (ContentRequest request) {
		// process the request and send result
		boolean success = loader.loadRequest(request);
		if (!request.isLogoRequest() && request.listener != null) {
			// notify the request's listener of the load status
			int feedback = success ? 0 : 5;

			request.listener.onStatus((byte) feedback, request.id);
		}

		// A page is fetched only when the load succeeded, the request is still submittable and
		// display is wanted: plain display for normal requests, logo display for logo requests.
		if (success && canSubmit(request) &&
				((request.isDisplayRequested() && !request.isLogoRequest()) ||
						(request.isLogoRequest() && request.isLogoDisplayRequested()))) {

			ContentResult result;
			if ((result = loader.fetchPage(request)) != null) {
				// set appropriate request variables
				result.setStartTime(request.startTime);
				result.setEndTime(request.endTime);
				result.setMode(request.mode);

				// send the content result to consumer
				consumer.show(result);
			} else {
				// error from remote URL loader
				if (request.isLogoRequest()) {
					listener.setLoading(false);
				}
			}
		} else if (!success) {
			// Any failed load clears the listener's loading flag, whether or not the request is a
			// logo request.
			listener.setLoading(false);
		}
	}

	public final void terminate() {
		state = -1;
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
