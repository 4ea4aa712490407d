package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.cm.WorkerRunnable;
import com.nokia.mid.appl.search.util.RmsHandler;
import com.nokia.mid.appl.search.util.StreamReader;
import com.nokia.mid.appl.search.util.StreamWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Handles performing searches and page browsing.
 * 
 */
public class SearchManager {

    // search keyword
    private String keyword;

    // search location
    private String location = null;

    // page browsing variables
    private int firstPageStartIndex = -1;

    /**
     * Starts at -1 until a search completes; reset() sets these counts and positions to 0 instead.
     */
    private int totalResultsAvailable = -1;

    private int resultsReturned = -1;

    private int firstResultPosition = -1;

    private boolean forward = true;

    /**
     * 0 means no search yet. search() moves it before the worker runs, so the first forward search
     * works on page 1.
     */
    private int pageNumber = 0;

    private int resultsPerPage = 0;

    /**
     * Size of the page left by the last forward search. Backward searches step back by this
     * amount.
     */
    private int prevPageResultCount = 0;

    private final Controller controller;

    private Search search;

    /**
     * Created on the first search() and reused by every later call until stop() discards it.
     */
    private WorkerRunnable worker;

    private Thread thread;

    /**
     * True from the page step in search() until its worker keeps the new page or undoes the step.
     */
    private boolean pageStepPending = false;

    private int nextPageIndex = 0;

    private int prevPageIndex = 0;

    private int currentPageIndex = 0;

    public static final String SEARCH_MANAGER_STATE_STORE = "searchmanager_state";

    public void setCurrentPageIndex(int index) {
        this.currentPageIndex = index;
    }

    public int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

    /**
     * Stores the index shifted by firstPageStartIndex: with a start of 1, index 10 is kept as 11.
     * Before setFirstPageStartIndex, or after reset(), the shift is -1.
     */
    public void setNextPageIndex(int index) {
        this.nextPageIndex = index + this.firstPageStartIndex;
    }

    /**
     * Same shift as setNextPageIndex.
     */
    public void setPrevPageIndex(int index) {
        this.prevPageIndex = index + this.firstPageStartIndex;
    }

    public int getNextPageIndex() {
        return this.nextPageIndex;
    }

    public int getPrevPageIndex() {
        return this.prevPageIndex;
    }

    /**
     * Creates a new SearchManager
     * 
     */
    public SearchManager(Controller controller) {
        this.controller = controller;
    }

    /**
     * Returns the results count of the current page.
     * 
     * @return results count
     */
    public int getResultsPerPage() {
        return this.resultsPerPage;
    }

    /**
     * Returns results count of the previous page.
     * 
     * @return results count
     */
    public int getPrevPageResultCount() {
        return this.prevPageResultCount;
    }

    public void setFirstPageStartIndex(int firstPageStartIndex) {
        this.firstPageStartIndex = firstPageStartIndex;
    }

    /**
     * Method to perform a search with the current keyword.
     * 
     * @param increment
     *            true to do forward search, false otherwise
     * @param newKeyword
     *            not used
     */
    public void search(final boolean increment, final boolean newKeyword) {
        // The lock covers only setup and thread start. The worker runs outside it and reads the
        // fields through the static accessors.
        synchronized (this) {

            // A keyword must be set first; reset() clears it.
            if (this.keyword == null) {
                throw new IllegalStateException("keyword missing");
            }

            // initialize search if necessary
            if (search == null) {
                // Recreated after reset() or a worker stop, since both drop the Search instance.
                search = new Search(this, this.controller.getPlugin());
            }

            if (this.thread != null && this.thread.isAlive()) {
                return;
            }

            // Set before the thread starts; the worker reads it to choose the skip direction.
            this.forward = increment;

            if (this.worker == null) {
                this.worker = new WorkerRunnable() {

                    private boolean stopped = false;

                    // Runs on a new thread for each search() call. Once stopped, this worker stays
                    // stopped; SearchManager.stop() discards it so the next search() builds a
                    // fresh one.
                    public final void run() {

                        try {
                            System.gc();
                            int skip = 0;

                            // Forward skips past the current page: first position 11 with 10
                            // results gives 21. Backward subtracts the previous page size: 11 - 10
                            // gives 1.
                            if (forward) {
                                skip = getFirstResultPosition2(SearchManager.this)
                                        + getResultsPerPage();
                            } else {
                                skip = getFirstResultPosition2(SearchManager.this)
                                        - getPrevPageResultCount();
                            }

                            // pageNumber has already been moved by search(), so reaching page 1
                            // always restarts at 0. A negative skip is clamped to 0 too.
                            if ((skip < 0) || (getPageNumber(SearchManager.this) <= 1)) {
                                skip = 0;
                            }

                            SearchResults searchResults = null;
                            searchResults = getSearch(SearchManager.this).search(
                                    getKeyword2(SearchManager.this), skip,
                                    getPageNumber(SearchManager.this),
                                    getController(SearchManager.this));

                            // if stop() has been called, dont proceed
                            if (this.stopped) {
                                // stop() has already undone the page step made in search(), so
                                // this call finds no step pending and pageNumber matches the last
                                // completed page.
                                adjustPageNumber(getForward(SearchManager.this));
                                return;
                            } else if (searchResults == null) {
                                // A null result is still passed on, so the controller gets a
                                // callback; the page step stays.
                                keepPageStep();
                                getController(SearchManager.this).searchReady(null);
                                return;
                            }

                            setTotalResultsAvailable2(SearchManager.this, searchResults
                                    .getTotalResultsAvailable());
                            setResultsReturned2(SearchManager.this, searchResults
                                    .getResultsReturned());

                            // temporarily store the earlier for use when
                            // stopped
                            int tmp = getFirstResultPosition2(SearchManager.this);
                            setFirstResultPosition2(SearchManager.this, searchResults
                                    .getFirstResultPosition());

                            if (getForward(SearchManager.this) == true) {
                                // Order matters: on a forward step, the size of the page being
                                // left must be saved before resultsPerPage is overwritten below.
                                setPrevPageResultCount2(SearchManager.this,
                                        getNextResultsPerPage(SearchManager.this));
                            }
                            setResultsPerPage2(SearchManager.this, getResultsReturned2(SearchManager.this));

                            // if user stops while parsing the XML the first
                            // time, stop() has set the pageNumber back to the
                            // correct value.
                            if (!keepPageStep()) {
                                // Only the first result position is rolled back. The totals and
                                // page sizes keep the values just set.
                                setFirstResultPosition2(SearchManager.this, tmp);
                                adjustPageNumber(getForward(SearchManager.this));
                                return;
                            } else {
                                // all is ok, let the search form the results
                                getController(SearchManager.this).searchReady(searchResults);
                                return;
                            }

                        } catch (Throwable e) {
                            // Any failure is printed and the page step made in search() is undone.
                            // Unless stopped, the controller gets a null result.
                            e.printStackTrace();
                            adjustPageNumber(getForward(SearchManager.this));
                            if (!this.stopped) {
                                getController(SearchManager.this).searchReady(null);
                            }

                        }
                    }

                    /**
                     * Adjust page number as the user has either pressed stop
                     * or back button while we're parsing the XML. Only a step that is still
                     * pending is undone, and only by the current worker: a stopped run that
                     * returns after a new search() leaves that search's step alone.
                     * 
                     * @param forward
                     *            true if the search was a forward search
                     */
                    private void adjustPageNumber(boolean forward) {
                        synchronized (SearchManager.this) {
                            if (!pageStepPending || worker != this) {
                                return;
                            }
                            pageStepPending = false;
                            if (forward == true) {
                                setPageNumber(SearchManager.this, getPageNumber(SearchManager.this) - 1);
                            } else {
                                setPageNumber(SearchManager.this, getPageNumber(SearchManager.this) + 1);
                            }
                        }
                    }

                    /**
                     * Keeps the page step made in search(), unless stop() came first.
                     * 
                     * @return false if stopped
                     */
                    private boolean keepPageStep() {
                        synchronized (SearchManager.this) {
                            if (this.stopped) {
                                return false;
                            }
                            pageStepPending = false;
                            return true;
                        }
                    }

                    public final void stop() {
                        // The page step not kept yet is undone now, before a new search() steps
                        // from it.
                        synchronized (SearchManager.this) {
                            this.stopped = true;
                            adjustPageNumber(getForward(SearchManager.this));
                        }
                        // Ends the running request and drops the Search, so the next search()
                        // creates a new one.
                        if (getSearch(SearchManager.this) != null) {
                            getSearch(SearchManager.this).stop();
                            setSearch(SearchManager.this, null);
                        }
                    }
                };
            }

            // The step happens before the thread starts, so the worker searches for the new page
            // number. Forward from 0 gives page 1.
            this.pageNumber = forward ? ++this.pageNumber : --this.pageNumber;
            this.pageStepPending = true;

            // A new thread per call. A call made during a running search is ignored.
            this.thread = new Thread(this.worker);
            this.thread.start();
        }
    }

    /**
     * Method to determine if the search manager will do a forward or a backward
     * search
     * 
     * @return true for a forward search, false for backward
     */
    public boolean isForward() {
        return this.forward;
    }

    /**
     * Method to get the start index of the first page.
     * 
     * @return the start index of the first page of results
     */
    public int firstPageStartIndex() {
        return this.firstPageStartIndex;
    }

    /**
     * Method to check if current page is the first page.
     * 
     * @return true if current page is the first page, false otherwise
     */
    public boolean isFirstPage() {
        // Page 0, before any search, also counts as first.
        return this.pageNumber <= 1;
    }

    /**
     * Method to get the current page number
     * 
     * @return page number of the current page
     */
    public int pageNumber() {
        return this.pageNumber;
    }

    /**
     * Get the keyword with which a search has last been performed.
     * 
     * @return keyword string
     */
    public String getKeyword() {
        return this.keyword;
    }

    /**
     * Method to set the keyword for subsequent searches.
     * 
     * @param keyword
     *            search keyword
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Sets the search location.
     * 
     * @param location
     *            location to be set
     */
    public void setLocation(String location) {
        this.location = location;
    }

    /**
     * Gets the search location.
     * 
     * @return location value
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Method to reset the search manager for a new search. Resets all internal
     * variables.
     */
    public void reset() {
        // Returns firstPageStartIndex to its initial -1, while the counts become 0. The worker and
        // currentPageIndex are not touched.
        this.firstPageStartIndex = -1;
        this.nextPageIndex = 0;
        this.prevPageIndex = 0;
        this.pageNumber = 0;
        this.forward = true;
        this.totalResultsAvailable = 0;
        this.resultsReturned = 0;
        this.prevPageResultCount = 0;
        this.firstResultPosition = 0;
        this.keyword = null;
        this.location = null;
        this.search = null;
        this.resultsPerPage = 0;
    }

    /**
     * Method to stop the SearchManager. The worker is set to null after the
     * stop, so the instance needs to be recreated.
     */
    public void stop() {
        if (this.worker != null) {
            this.worker.stop();
            this.worker = null;
            this.thread = null;
        }
    }

    public int getFirstResultPosition() {
        return this.firstResultPosition;
    }

    public int getResultsReturned() {
        return this.resultsReturned;
    }

    public int getTotalResultsAvailable() {
        return this.totalResultsAvailable;
    }

    public void saveState() {

        RmsHandler rms = new RmsHandler();

        // Deleting the store first keeps exactly one record, which restoreState() reads as element
        // 0.
        if (RmsHandler.doesRecordStoreExists(SEARCH_MANAGER_STATE_STORE)) {
            rms.deleteRecordStore(SEARCH_MANAGER_STATE_STORE);
        }

        StreamWriter writer = new StreamWriter();
        DataOutputStream dos = writer.getWriter();

        try {
            // The write order here must match the read order in restoreState().
            dos.writeInt(getCurrentPageIndex());
            dos.writeInt(firstPageStartIndex());
            dos.writeInt(getFirstResultPosition());
            dos.writeBoolean(isForward());
            // writeUTF throws on a null keyword. The exception is only printed and no record is
            // added.
            dos.writeUTF(getKeyword());
            dos.writeInt(getNextPageIndex());
            dos.writeInt(pageNumber());
            dos.writeInt(getPrevPageIndex());
            dos.writeInt(getPrevPageResultCount());
            dos.writeInt(getResultsPerPage());
            dos.writeInt(getResultsReturned());
            dos.writeInt(getTotalResultsAvailable());
            rms.addRecord(SEARCH_MANAGER_STATE_STORE, writer.getBytes(), true);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writer.close();
        }
    }

    public void restoreState() {
        RmsHandler rms = new RmsHandler();
        Vector v = null;
        // A null result leaves every field as it was.
        if ((v = rms.getAllRecordsOrdered(SEARCH_MANAGER_STATE_STORE)) == null) {
            return;
        }

        StreamReader reader = new StreamReader();
        try {
            // Only the first record is read.
            DataInputStream stream = reader.getReader(((byte[]) v.elementAt(0)));
            this.currentPageIndex = stream.readInt();
            this.firstPageStartIndex = stream.readInt();
            this.firstResultPosition = stream.readInt();
            this.forward = stream.readBoolean();
            this.keyword = stream.readUTF();
            this.nextPageIndex = stream.readInt();
            this.pageNumber = stream.readInt();
            this.prevPageIndex = stream.readInt();
            this.prevPageResultCount = stream.readInt();
            this.resultsPerPage = stream.readInt();
            this.resultsReturned = stream.readInt();
            this.totalResultsAvailable = stream.readInt();
        } catch (Exception e) {
            // A failed read keeps the values read so far and leaves the rest unchanged; the store
            // is still deleted below.
            e.printStackTrace();
        } finally {
            reader.close();
        }

        // Deleting after reading means a saved state is restored at most once.
        if (RmsHandler.doesRecordStoreExists(SEARCH_MANAGER_STATE_STORE)) {
            rms.deleteRecordStore(SEARCH_MANAGER_STATE_STORE);
        }
    }

    public static void removeSavedState() {
        if (RmsHandler.doesRecordStoreExists(SEARCH_MANAGER_STATE_STORE)) {
            RmsHandler rms = new RmsHandler();
            rms.deleteRecordStore(SEARCH_MANAGER_STATE_STORE);
        }
    }

    public void setPage(int page) {
        this.pageNumber = page;
    }

    public void setPrevPageResultCount(int count) {
        this.prevPageResultCount = count;
    }

    public void setResultsPerPage(int count) {
        this.resultsPerPage = count;
    }

    public void setResultsReturned(int returned) {
        this.resultsReturned = returned;
    }

    public void setTotalResultsAvailable(int available) {
        this.totalResultsAvailable = available;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public String toString() {
        String str = new String();
        str += "getCurrentPageIndex() = " + getCurrentPageIndex() + "\n";
        str += "firstPageStartIndex() = " + firstPageStartIndex() + "\n";
        str += "getFirstResultPosition() = " + getFirstResultPosition() + "\n";
        str += "isForward() = " + isForward() + "\n";
        str += "getKeyword() = " + getKeyword() + "\n";
        str += "getNextPageIndex() = " + getNextPageIndex() + "\n";

        str += "pageNumber() = " + pageNumber() + "\n";
        str += "getPrevPageIndex() = " + getPrevPageIndex() + "\n";
        str += "getPrevPageResultCount() = " + getPrevPageResultCount() + "\n";
        str += "getResultsPerPage() = " + getResultsPerPage() + "\n";
        str += "getResultsReturned() = " + getResultsReturned() + "\n";

        str += "getTotalResultsAvailable() = " + getTotalResultsAvailable() + "\n";
        return str;
    }

    public void setFirstResultPosition(int firstResultPosition) {
        this.firstResultPosition = firstResultPosition;
    }

    static boolean getForward(SearchManager manager) {
        return manager.forward;
    }

    static int getFirstResultPosition2(SearchManager manager) {
        return manager.firstResultPosition;
    }

    static int getPageNumber(SearchManager manager) {
        return manager.pageNumber;
    }

    static String getKeyword2(SearchManager manager) {
        return manager.keyword;
    }

    static Controller getController(SearchManager manager) {
        return manager.controller;
    }

    static Search getSearch(SearchManager manager) {
        return manager.search;
    }

    static int setTotalResultsAvailable2(SearchManager manager, int value) {
        return manager.totalResultsAvailable = value;
    }

    static int setResultsReturned2(SearchManager manager, int value) {
        return manager.resultsReturned = value;
    }

    static int setFirstResultPosition2(SearchManager manager, int value) {
        return manager.firstResultPosition = value;
    }

    static int setPrevPageResultCount2(SearchManager manager, int value) {
        return manager.prevPageResultCount = value;
    }

    static int getNextResultsPerPage(SearchManager manager) {
        return manager.resultsPerPage;
    }

    static int setResultsPerPage2(SearchManager manager, int value) {
        return manager.resultsPerPage = value;
    }

    static int getResultsReturned2(SearchManager manager) {
        return manager.resultsReturned;
    }

    static int setPageNumber(SearchManager manager, int value) {
        return manager.pageNumber = value;
    }

    static Search setSearch(SearchManager manager, Search value) {
        return manager.search = value;
    }
}
