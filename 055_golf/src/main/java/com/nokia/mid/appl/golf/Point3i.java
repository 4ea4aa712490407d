/*
 * A mutable integer 3D point. Each coordinate is volatile on its own, but copyFrom writes the
 * three coordinates one at a time, not as a single unit.
 */
package com.nokia.mid.appl.golf;

public class Point3i {
    public volatile int x;
    public volatile int y;
    public volatile int z;

    public Point3i() {
        this.z = 0;
        this.y = 0;
        this.x = 0;
    }

    public void copyFrom(Point3i other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
    }

    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
