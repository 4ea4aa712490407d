/*
 * Runs queued HTTP requests on a fixed pool of low-priority worker threads and reports progress,
 * body bytes or failure to each request's CommunicatorListener. addRequest numbers requests from 1
 * and appends them to a queue guarded by queueLock. Workers take the head of that queue, and
 * processRequest opens the connection, follows up to three redirects and reads the response. Each
 * connection goes either directly or through a fixed proxy. The route is flipped once when reading
 * the response code fails, and a flipped route that then succeeds is saved through RmsFacade under
 * channelIndex, so later instances start with it. start must be called once before any worker
 * runs.
 */
package com.nokia.mid.appl.kqq4.qq.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpCommunicator {

    private static final String PROXY_ADDRESS = "10.0.0.172:80";

    /**
     * Slot index in RmsFacade, reserved at class load, that holds the saved proxy flag.
     */
    public static final int channelIndex = RmsFacade.nextIndex();

    private Worker workers[];

    private int lastRequestId = 0;

    private final int workerCount;
    private final int queueLimit;

    /**
     * Pending requests in id order; they are read and changed only while queueLock is held.
     */
    private Vector queue = new Vector();
    private volatile boolean started = false;
    private boolean disposed = false;
    /**
     * Stays false until request 1 completes or is cancelled while queued; until then, workers
     * leave every other request waiting.
     */
    private volatile boolean abortRequested = false;

    public HttpCommunicator(int threadCount, int preferedQueueLimit) {
        this.workerCount = threadCount;
        this.queueLimit = preferedQueueLimit;
        workers = new Worker[workerCount];

        for (int i = 0; i < workerCount; i++) {
            workers[i] = new Worker();
            // Priority 1 is Thread.MIN_PRIORITY, so the workers yield to other threads.
            workers[i].setPriority(1);
        }
        // Reads the saved route; if the record cannot be read, getRecord2 returns null and isTrue
        // yields false, which means direct connections.
        proxyEnabled = RmsFacade.isTrue(channelIndex);
    }

    private final class Worker extends Thread {
        /**
         * Id of the request this worker is processing, or -1 when idle; cancelRequest matches ids
         * against it.
         */
        int currentId = -1;
        /**
         * Set by cancelRequest. The read loop in processRequest checks it on every byte and
         * aborts. It is reset whenever the worker takes a new request.
         */
        volatile boolean cancelled = false;

        /**
         * Only the queue head is taken, and only if its id is 1 or abortRequested is set. Ids
         * start at 1, so the first request added runs alone; its completion or its cancellation
         * while queued sets abortRequested
         * and opens the queue for all workers.
         */
        public final void run() {
            HttpRequest request;
            while (started) {
                synchronized (queueLock) {
                    while (true) {
                        if (queue.size() == 0) {
                            try {
                                queueLock.wait();
                            } catch (InterruptedException ignore) {
                            }
                        } else {
                            request = (HttpRequest) queue.firstElement();
                            if (abortRequested) {
                                queue.removeElement(request);
                                cancelled = false;
                                currentId = request.getId();
                                break;
                            } else if (request.getId() == 1) {
                                queue.removeElement(request);
                                cancelled = false;
                                currentId = request.getId();
                                break;
                            } else
                                try {
                                    queueLock.wait();
                                } catch (InterruptedException ignore) {
                                }
                        }

                        // Checked after every wake-up so a waiting worker leaves once started is
                        // false.
                        if (!started)
                            return;
                    }
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }

                processRequest(request, this, false);
                currentId = -1;
            }
        }
    }

    private static void reportState(HttpRequest request, int state,
            boolean writeReportOriented) {
        // When true, the connecting and response reports are suppressed. The recursive WML pass
        // uses this so those states are not reported twice.
        if (writeReportOriented == false)
            request.getListener().onStateChanged(request, state);
    }

    /**
     * Reports state 1 (connecting), 2 (response), 3 (read) and 4 (complete), then calls onData on
     * success or onFailed otherwise. Every exception is caught and turned into error = true, so
     * the worker thread keeps running after any failure.
     */
    private void processRequest(HttpRequest request, Worker worker,
            boolean writeReportOriented) {
        CommunicatorListener listener = request.getListener();
        HttpConnection con = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream baos = null;
        byte[] body = null;
        Object cause = null;
        boolean error = false;
        // True means connect through the proxy; it starts as the saved choice and is flipped at
        // most once.
        boolean restartOnError = proxyEnabled;
        // the proxy setting is switched at most once, and not after a redirect
        boolean retried = false;

        try {
            reportState(request, 1/* STATE_CONNECTING */, writeReportOriented);
            String url = request.getUrl();
            int redirects = 0;

            while (true) {
                // Each pass of this loop is one attempt, on a fresh connection for the current url
                // and route.
                con = openConnection(url, request, restartOnError);
                // set request body
                byte[] requestBody = request.getBody();
                // The body is written only when it is non-empty, together with an explicit
                // Content-Length.
                if (requestBody != null && requestBody.length != 0) {
                    con.setRequestProperty("Content-Length", String
                            .valueOf(requestBody.length));
                    os = con.openOutputStream();
                    os.write(requestBody);
                }

                int code;
                try {
                    // getResponseCode sends the request, so network errors surface here.
                    code = con.getResponseCode();
                } catch (Throwable t) {
                    // On the first failure the route is flipped, the connection is closed, and the
                    // same url is retried after 100 ms; a second failure is rethrown and ends in
                    // onFailed. For example, with the proxy on, a failed proxy attempt is retried
                    // directly, and if that works, setProxyEnabled(false) runs afterwards.
                    if (!retried) {
                        restartOnError = !restartOnError;
                        retried = true;
                        try {
                            if (os != null)
                                os.close();
                            con.close();
                            Thread.sleep(100);
                        } catch (Throwable ignore) {
                        }
                        continue;
                    } else
                        throw t;
                }

                // A 302 or 301 is followed at most 3 times. A fourth redirect falls into the else
                // branch and is reported as an error, because its code is not 200.
                if ((code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_MOVED_PERM) && redirects < 3) {
                    url = con.getHeaderField("Location");
                    if (url == null)
                        throw new IOException("Redirect failed!");
                    try {
                        if (os != null)
                            os.close();
                        con.close();
                        Thread.sleep(100);
                    } catch (Throwable ignore) {
                    }
                    // Setting retried here prevents a route flip after any redirect.
                    retried = true;
                    redirects++;
                } else {
                    reportState(request, 2/* STATE_RESPONSE */,
                            writeReportOriented);

                    if (code == HttpConnection.HTTP_OK) {
                        String contentType = con.getType();
                        if (contentType == null)
                            contentType = "";
                        else
                            contentType = contentType.toLowerCase();
                        // When wmlCheck is set and the response is WML, the whole request runs
                        // again with state reports suppressed, and that inner run delivers the
                        // result. The outer call then returns at once: its finally block closes
                        // this connection, and its own completion steps are skipped.
                        if (writeReportOriented == false
                                && request.wmlCheck
                                && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType
                                        .indexOf("application/vnd.wap.wmlc") != -1)) {
                            // Recall this method
                            processRequest(request, worker, true);
                            return;
                        } else {
                            // getLength returns -1 when the server sends no length.
                            request.contentLength = (int) con.getLength();
                            is = con.openInputStream();
                            baos = new ByteArrayOutputStream();
                            // Reading byte by byte lets a cancel or shutdown stop the download
                            // within one byte, and bytesRead gives the listener progress.
                            for (int j; (j = is.read()) != -1;) {
                                if (started == true && worker.cancelled == false) {
                                    baos.write(j);
                                    request.bytesRead++;
                                } else
                                    throw new IOException(
                                            "HttpCommunicator closed or msg caceled!");
                            }
                            baos.flush();
                            body = baos.toByteArray();
                        }
                    } else {
                        // Any status other than 200 counts as a failure.
                        error = true;
                        cause = "Response code: " + code + " "
                                + con.getResponseMessage();
                    }
                    listener.onStateChanged(request, 3/* STATE_READ */);
                    break;
                }
            }
        } catch (IllegalArgumentException iae) {
            cause = "IllegalArgumentException:  " + iae.getMessage();
            error = true;
        } catch (ClassCastException cce) {
            cause = "ClassCastException: " + cce.getMessage();
            error = true;
        } catch (ConnectionNotFoundException cnfe) {
            cause = "ConnectionNotFoundException: " + cnfe.getMessage();
            error = true;
        } catch (IOException ioe) {
            cause = "IOException: " + ioe.getMessage();
            error = true;
        } catch (SecurityException se) {
            cause = "SecurityException: " + se.getMessage();
            error = true;
        } catch (Throwable e) {
            cause = "Throwable: " + e.getMessage();
            error = true;
        } finally {
            // The streams and the connection are closed in every case, and errors from closing are
            // ignored.
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException doNothing) {
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException doNothing) {
                }
            if (os != null)
                try {
                    os.close();
                } catch (IOException doNothing) {
                }
            if (con != null)
                try {
                    con.close();
                } catch (IOException doNothing) {
                }
        }

        listener.onStateChanged(request, 4 /* STATE_COMPLETE */);

        if (error == false) {
            // The route is saved only when a flipped route succeeded, so the next request starts
            // with the route that worked.
            if (proxyEnabled != restartOnError)
                setProxyEnabled(restartOnError);

            // Listener exceptions are printed and swallowed so the worker survives them.
            try {
                listener.onData(request, body);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else
            try {
				listener.onFailed(request);
			} catch (Throwable t) {
				t.printStackTrace();
			}

        // Completion of request 1, by success or failure, opens the queue gate and wakes all
        // waiting workers.
        if (request.getId() == 1) {
            abortRequested = true;
            synchronized (queueLock) {
                queueLock.notifyAll();
            }
        }
    }

    private static HttpConnection openConnection(String url,
            HttpRequest request, boolean restartOnError) throws Throwable {
        HttpConnection con = null;

        if (restartOnError) {
            String relative = null;
            String host = null;

            int offset = "http://".length();
            int index = url.indexOf('/', offset);

            if (index < 0) {
                host = url.substring(offset);
                relative = "";
            } else {
                host = url.substring(offset, index);
                relative = url.substring(index);
            }

            String proxyURL = "http://" + PROXY_ADDRESS + relative;

            con = (HttpConnection) Connector.open(proxyURL);
            con.setRequestProperty("X-Online-Host", host);
        } else
            con = (HttpConnection) Connector.open(url);
        con.setRequestMethod(request.getMethod());

        Enumeration enumeration = request.headers.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            con.setRequestProperty(key,
                    (String) request.headers.get(key));
        }
        return con;
    }

    /**
     * Returns the new id, or -1 when the communicator is disposed or the queue already holds
     * queueLimit entries. The listener gets state 0 while queueLock is still held, and notifyAll
     * wakes the idle workers.
     */
    public final int addRequest(HttpRequest request) {
        synchronized (queueLock) {
            if (disposed || queue.size() >= queueLimit)
                return -1;
            else {
                request.setId(++lastRequestId);
                queue.addElement(request);
                request.getListener().onStateChanged(request, 0);
                queueLock.notifyAll();
                return lastRequestId;
            }
        }
    }

	/**
	 * Throws on a second call, so each worker thread is started only once.
	 */
	public final void start() throws IllegalStateException {
        if (disposed || started)
            throw new IllegalStateException(
                    "HttpCommunicator already in using or disposed!");
        else {
            started = true;
            for (int i = 0; i < workerCount; i++)
                workers[i].start();
        }
    }

    private boolean proxyEnabled;

    /**
     * Synchronized on the communicator, so two workers cannot interleave the field update with the
     * RMS write.
     */
    private synchronized void setProxyEnabled(boolean value) {
        proxyEnabled = value;
        RmsFacade.setFlag(channelIndex, proxyEnabled);
    }

    /**
     * Empty array used only as the monitor for the queue and for worker wake-ups.
     */
    private int[] queueLock = new int[0];

    /**
     * A queued request is simply removed; if it was id 1, abortRequested is set so the rest may
     * run. Otherwise the workers are scanned for a matching currentId, and that worker's cancelled
     * flag makes the read loop throw, so the request ends in onFailed. An unknown id only wakes
     * the workers.
     */
    public final void cancelRequest(int id) {
        synchronized (queueLock) {
            for (Enumeration els = queue.elements(); els.hasMoreElements();) {
                HttpRequest request = (HttpRequest) els.nextElement();
                if (request.getId() == id) {
                    queue.removeElement(request);
                    if (id == 1)
                        abortRequested = true;
                    queueLock.notifyAll();
                    return;
                }
            }
            queueLock.notifyAll();
        }
        for (int i = 0; i < workerCount; i++)
            if (workers[i].currentId == id) {
                workers[i].cancelled = true;
                return;
            }
    }
}
