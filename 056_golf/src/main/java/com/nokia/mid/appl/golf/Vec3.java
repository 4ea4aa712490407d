package com.nokia.mid.appl.golf;

public class Vec3
{
    public int z;
    public int y;
    public int x;

    /**
     * The components are ints, so afterwards the two vectors share no state.
     */
    public void copyFrom(Vec3 other)
    {
        this.z = other.z;
        this.y = other.y;
        this.x = other.x;
    }
}
