package com.nokia.mid.appl.rally3d;

/**
 * Axis-aligned bounding box, checked in the x/z plane.
 */
final class Bounds {

    Vector3 min = new Vector3();  // Minimum corner (x, y, z)
    Vector3 max = new Vector3();  // Maximum corner (x, y, z)

    /** Returns true if the point lies inside the box on the x and z axes */
    final boolean contains(Vector3 point) {
        if (point.values[0] < min.values[0]) return false;
        if (point.values[2] < min.values[2]) return false;
        if (point.values[0] > max.values[0]) return false;
        if (point.values[2] > max.values[2]) return false;
        return true;
    }
}
