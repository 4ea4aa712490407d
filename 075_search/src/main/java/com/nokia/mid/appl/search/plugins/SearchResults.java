/*
 * Holds one page of parsed results in a Vector, plus the paging figures a parser reads from the
 * response header: total available, count returned and first position. A cursor index, current,
 * picks one result for a details view. The list and cursor methods synchronize on the instance;
 * the paging setters and offsetFix do not.
 */
package com.nokia.mid.appl.search.plugins;

import java.util.Vector;

/**
 * Stores Result objects for future usage (ie. details page)
 * 
 */
public class SearchResults {

    private Vector results;

    private int current;

    /**
     * These three figures stay -1 until a parser's begin sets them from the response.
     */
    private int totalResultsAvailable = -1;

    private int resultsReturned = -1;

    private int firstResultPosition = -1;

    private int offsetFix = 0;

    public SearchResults() {
        results = new Vector();
    }

    public synchronized void addResult(Result result) {
        results.addElement(result);
    }

    public synchronized Result getResult(int index) {
        return (Result) results.elementAt(index);
    }

    public synchronized int getResultCount() {
        return results.size();
    }

    /**
     * Counts results whose isVisibleInDetails is true. The backward walk does not change the
     * count, and an empty list gives 0.
     */
    public synchronized int getDetailVisibleResultCount() {
        int count = 0;
        for (int i = (results.size() - 1); i >= 0; i--) {
            if (((Result) results.elementAt(i)).isVisibleInDetails()) {
                count++;
            }
        }

        return count;
    }

    public synchronized int getCurrent() {
        return current;
    }

    public synchronized void setCurrent(int current) {
        this.current = current;
    }

    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException when current is outside the list, for
     * example current 0 on an empty page.
     */
    public synchronized Result getCurrentResult() {
        return (Result) results.elementAt(this.current);
    }

    /**
     * firstElement and lastElement throw NoSuchElementException when no result has been added.
     */
    public synchronized Result getFirstResult() {
        return (Result) results.firstElement();
    }

    public void setOffsetFix(int offsetFix) {
        this.offsetFix = offsetFix;
    }

    public int getOffsetFix() {
        return this.offsetFix;
    }

    public synchronized Result getLastResult() {
        return (Result) results.lastElement();

    }

    public int getFirstResultPosition() {
        return this.firstResultPosition;
    }

    public void setFirstResultPosition(int firstResultPosition) {
        this.firstResultPosition = firstResultPosition;
    }

    public int getResultsReturned() {
        return this.resultsReturned;
    }

    public void setResultsReturned(int resultsReturned) {
        this.resultsReturned = resultsReturned;
    }

    public int getTotalResultsAvailable() {
        return this.totalResultsAvailable;
    }

    public void setTotalResultsAvailable(int totalResultsAvailable) {
        this.totalResultsAvailable = totalResultsAvailable;
    }

    /**
     * The count returned is printed under the resultsPerPage label.
     */
    public String toString() {
        return "total: " + totalResultsAvailable + ", resultsPerPage: " + resultsReturned
                + ", firstResultPosition: " + firstResultPosition;
    }

}
