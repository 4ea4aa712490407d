package com.nokia.mid.appl.golf;

public class Vec3
{
    public volatile int x;
    public volatile int y;
    public volatile int z = 0;

    public Vec3()
    {
        y = 0;
        x = 0;
    }

    /**
     * Copies each component, so later changes to v leave this vector unchanged.
     */
    public void copyFrom(Vec3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
