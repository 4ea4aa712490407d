/*
 * A mutable integer 3D vector whose components are each volatile on their own, so copyFrom copies
 * three separate fields rather than one atomic value.
 */
package com.nokia.mid.appl.golf;

public class Vec3
{
    public volatile int z = 0;
    public volatile int y;
    public volatile int x;

    public Vec3()
    {
        y = 0;
        x = 0;
    }

    public void copyFrom(Vec3 other)
    {
        this.z = other.z;
        this.y = other.y;
        this.x = other.x;
    }

    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
