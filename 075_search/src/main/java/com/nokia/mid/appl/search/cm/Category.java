/*
 * Immutable value holder pairing a category name with two integer identifiers, all fixed at
 * construction.
 */
package com.nokia.mid.appl.search.cm;

public class Category {
	public final String categoryName;
	public final int categoryId;
	public final int categoryDescId;
	
	public Category(String name,int catId,int catDescId){
		categoryName = name;
		categoryId = catId;
		categoryDescId = catDescId;
	}
	

}
