/*
 * Orders keys and extracts each DataObject's sort key for DataAccess indexing.
 */
package com.nokia.mid.appl.sa.data;

public interface Comparator {
	public int compare(Object anObject1, Object anObject2); 
	public Object getKey(DataObject dataObject);
}
