package com.nokia.mid.appl.sa.io.calllog;

import java.io.IOException;

/**
This class handles the iteration functionality of the call log and fetches
entries in buffers to reduce the number of IPC calls. Iteration is provided
with next() and previous() methods and the CallLogIterator takes care of
fetching new entries as necessary.
*/
public class CallLogIterator {

    /**
     * Number of entries requested per call, so a full page costs one request for ten entries.
     */
    private static final int MAX_BUFFER_SIZE = 10;

    private CallLogConnection conn;
    private Filter filter;
    private LogEntry[] buffer;
    private int bufferIndx;
    private LogEntry lastEntry;

    public CallLogIterator(CallLogConnection conn, Filter filter) {
        if(filter == null)
            throw new NullPointerException("Filter cannot be null.");

        this.conn = conn;
        this.filter = filter;
        this.buffer = null;
        this.lastEntry = null;
        this.bufferIndx = 0;
    }

    /**
    Returns the next call log entry or null if there are no more entries.
    This operation will block until the IPC call returns the result.

    @throws CallLogException indicates system specific failure.
    @throws IOException if the operation could not be performed.
    */
    public LogEntry next()
    throws IOException, CallLogException {

        // Take next element from buffer
        if((buffer != null) && (bufferIndx < (buffer.length-1))) {
            // The buffer is only stepped through while an entry is left after the current index.
            // On the last entry, a new page is fetched.
            bufferIndx++;
            lastEntry = buffer[bufferIndx];
        }
        else {
            // A null lastEntry means nothing has been fetched yet
            if(lastEntry == null) {
                // lastEntry is also null after next() or previous() has returned null, so the next
                // call starts again from the first page.
                buffer = conn.getFirst(filter, MAX_BUFFER_SIZE);
            }
            else {
                buffer = conn.getNext(lastEntry, filter, MAX_BUFFER_SIZE);
            }

            // Reset index and get entry
            bufferIndx = 0;
            // An empty page gives null and resets the iterator to its starting state.
            if((buffer != null) && (bufferIndx < buffer.length)) {
                lastEntry = buffer[bufferIndx];
            }
            else {
                // no data or no more data
                lastEntry = null;
            }
        }

        return lastEntry;
    }

    /**
    Returns the previous entry in the call log list based on the current state
    of the iterator. This operation will block until the IPC call returns the
    result.
    @see CallLogConnection#getLast
    */

    public LogEntry previous()
    throws IOException, CallLogException {

        // Take previous element from buffer
        if((buffer != null) && (bufferIndx > 0)) {
            // Moves toward index 0 within the current buffer. No request is sent until index 0 has
            // been returned.
            bufferIndx--;
            lastEntry = buffer[bufferIndx];
        }
        else {
            if(lastEntry == null) {
                buffer = conn.getLast(filter, MAX_BUFFER_SIZE);
            }
            else {
                buffer = conn.getPrevious(lastEntry, filter, MAX_BUFFER_SIZE);
            }

            // Reset index and get entry
            if((buffer != null) && (buffer.length > 0)) {
                // The page is reversed and the index set to the end. For example, [a,b,c] becomes
                // [c,b,a], and index 2 returns a.
                bufferIndx = buffer.length-1;
                CallLogIterator.reverseEntries(buffer);
                lastEntry = buffer[bufferIndx];
            }
            else {
                // no data or no more data
                bufferIndx = 0;
                lastEntry = null;
            }
        }

        return lastEntry;
    }

    private final static void reverseEntries(LogEntry[] list) {
        int lastIndx = -1;
        LogEntry last = null;
        // Makes length/2 swaps, and a middle element stays put. For length 5, pairs (0,4) and
        // (1,3) are swapped and index 2 is untouched.
        for(int i=0; i<(list.length/2); i++) {
            lastIndx = list.length - i - 1;
            last = list[i];
            list[i] = list[lastIndx];
            list[lastIndx] = last;
        }
    }

}
