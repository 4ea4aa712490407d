/*
 * Checks whether a point lies inside the box on components 0 and 2 only, with both bounds
 * inclusive, so component 1 never affects the result.
 */
package com.nokia.mid.appl.rally3d;

class BoundingBox {
	Vec4 min = new Vec4();
	Vec4 max = new Vec4();

	boolean contains(Vec4 point) {
		if (point.components[0] < this.min.components[0]) {
			return false;
		} else if (point.components[2] < this.min.components[2]) {
			return false;
		} else if (point.components[0] > this.max.components[0]) {
			return false;
		} else {
			return point.components[2] <= this.max.components[2];
		}
	}
}
