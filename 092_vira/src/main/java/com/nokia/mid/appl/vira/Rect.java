package com.nokia.mid.appl.vira;

/**  Rectangle for client area management. */

public final class Rect {
    /** X axis (pixels) */
    public int x;
    /** Y axis (pixels) */
    public int y;
    /** width (pixels) */
    public int width;
    /** height (pixels) */
    public int height;
    /**
     * Create rectangle (relative to top left corner)
     * @param x X axis (pixels)
     * @param y Y axis (pixels)
     * @param width Rectangle width (pixels
     * @param height Rectangle height (pixels)
     */
    public Rect(int x, int y, int width, int height) {
	this.x = x;
	this.y = y;
	this.width = width;
	this.height = height;
    }

    public final boolean contains(Rect other) {
	return containsRect(this, other);
    }

    private static boolean containsRect(Rect rect, Rect rect2) {
	int thiz = rect2.x;
	int thatz = rect2.y;
	int thisz = rect2.width;
	int thatzz = rect2.height;
	int thiszz = rect.width;
	int thisers = rect.height;
	// The OR is negative exactly when any width or height is negative.
	if ((thiszz | thisers | thisz | thatzz) < 0) {
	    return false; 
	}
	int thoz = rect.x;
	int thesers = rect.y;
	// The other rectangle's origin must not lie left of or above this one.
	if (thiz < thoz || thatz < thesers) {
	    return false;
	}
	// Right edges are formed by adding, so they can overflow int. The wrapped branch accepts them
	// only if this right edge wrapped too and is not passed.
	thiszz += thoz; //my right
	thisz += thiz; //other rect's right
	// A zero-width rectangle also lands in this branch, so it is only contained when this right
	// edge has wrapped.
	if (thisz <= thiz) {
	    // other right wrapped around
	    if (thiszz >= thoz || thisz > thiszz) {
		return false;
	    }
	} else {
	    // The edges are inclusive: (2,2,8,8) fits in (0,0,10,10) with right edge 10, while width 9
	    // gives 11 and fails.
	    if (thiszz >= thoz && thisz > thiszz) { // notice intentional and correct >
		return false;
	    }
	}
	
	thisers += thesers; //my bottom
	thatzz += thatz; //other rect's bottom
	if (thatzz <= thatz) {
	    // other bottom wrapped around
	    if (thisers >= thesers || thatzz > thisers) {
		return false;
	    }		
	} else {
	    if (thisers >= thesers && thatzz > thisers) { 
		// notice intentional correct >
		return false;
	    }
	}
	return true;
    }


    /**
     * Does this rect intersect with given rectangle?
     * Note that: Only corner points are used while calculating intersection. 
     * @param rect Rectangle to be considered
     * @return true if rectangles overlap
     * 
     */
    public final boolean intersects(Rect rect) {
	int myW = this.width;
	int myH = this.height;
	int rW = rect.width;
	int rH = rect.height;
	// Any width or height of zero or less means no intersection.
	if (rW > 0 && rH > 0 && myW > 0 && myH > 0) {
	    int aX = this.x; 
	    int aY = this.y;
	    int bX = rect.x; 
	    int bY = rect.y;
	    rW += bX;
	    rH += bY;
	    myW += aX;
	    myH += aY;
	    // Touching edges do not count. For (0,0,10,10) and (10,0,5,5), this right edge 10 is at
	    // most the other's x of 10, so the result is false.
	    return !((rW >= bX && rW <= aX) 
		     || (rH >= bY && rH <= aY) 
		     || (myW >= aX && myW <= bX) 
		     || (myH >= aY && myH <= bY)
		);
	} else {
	    return false;
	}
    }


    /** 
     * @return String presentation of this rectangle
     */
    public final String toString() {
	return super.toString();
    }
}
