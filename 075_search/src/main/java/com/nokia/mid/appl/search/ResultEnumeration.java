package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.plugins.Result;

/**
 * The results enumeration of search
 *
 */
public interface ResultEnumeration {
    /**
     * Returns true if enumeration has next result available.
     * @return boolean 
     */
    public boolean hasNextResult();
    
    /**
     * Returns true if enumeration has previous results available.
     * @return boolean 
     */
    public boolean hasPreviousResult();
    
    /**
     * Returns next search result or null if no results are available.
     *
     * @return search result.
     */
    public Result getNextResult();
    
    /**
     * Returns previous search result or null if no results are available.
     * 
     * @return search result.
     */
    public Result getPreviousResult();
}
