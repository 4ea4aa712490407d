package com.nokia.mid.appl.rally3d;

/**
 * Axis-aligned bounding box, checked in the x/z plane.
 */
final class Bounds {

    Vec4 min = new Vec4();  // Minimum corner (x, y, z)
    Vec4 max = new Vec4();  // Maximum corner (x, y, z)

    /** Returns true if the point lies inside the box on the x and z axes */
    final boolean contains(Vec4 point) {
        if (point.v[0] < min.v[0]) return false;
        if (point.v[2] < min.v[2]) return false;
        if (point.v[0] > max.v[0]) return false;
        if (point.v[2] > max.v[2]) return false;
        return true;
    }
}
