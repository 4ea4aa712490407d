/*
 * Declares a callback that receives a new width and height.
 */
package com.nokia.mid.appl.adreply;

public  interface SizeListener {
	abstract void onResize(int w,int h);
}
