package com.nokia.mid.appl.rally3d;

/**
 * Helper class for storing point/vector of four elements.
 * Uses a homogeneous 4-component vector for 3D math operations.
 */
final class Vec4 {
    float[] v = null;

    /** Creates a new vector with w=1 (point representation) */
    Vec4() {
        v = new float[4];
        // w = 1 marks a point; add, subtract, cross and normalize never change v[3].
        v[3] = 1.0f;
    }

    /** Creates a new vector from x,y,z coordinates with w=1 */
    Vec4(float x, float y, float z) {
        v = new float[4];
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = 1.0f;
    }

    /** Creates a copy of another vector */
    Vec4(Vec4 a) {
        // Gets its own array, so changes to the copy do not affect a.
        v = new float[4];
        v[0] = a.v[0];
        v[1] = a.v[1];
        v[2] = a.v[2];
        v[3] = a.v[3];
    }

    /** Copies values from another vector */
    final void set(Vec4 a) {
        v[0] = a.v[0];
        v[1] = a.v[1];
        v[2] = a.v[2];
        v[3] = a.v[3];
    }

    /** Sets this vector to the sum of two vectors */
    final void add(Vec4 a, Vec4 b) {
        v[0] = a.v[0] + b.v[0];
        v[1] = a.v[1] + b.v[1];
        v[2] = a.v[2] + b.v[2];
    }

    /** Sets this vector to the difference of two vectors */
    final void subtract(Vec4 a, Vec4 b) {
        v[0] = a.v[0] - b.v[0];
        v[1] = a.v[1] - b.v[1];
        v[2] = a.v[2] - b.v[2];
    }

    /** Returns the dot product of this vector and another */
    final float dot(Vec4 a) {
        // Uses x, y, z only; w is ignored.
        return (v[0] * a.v[0] + v[1] * a.v[1] + v[2] * a.v[2]);
    }

    /** Sets this vector to the cross product of two vectors */
    final void cross(Vec4 a, Vec4 b) {
        // This vector must not be a or b: v[0] is overwritten before later lines read it. For
        // example, (1,0,0) x (0,1,0) gives (0,0,1).
        v[0] = a.v[1] * b.v[2] - a.v[2] * b.v[1];
        v[1] = a.v[2] * b.v[0] - a.v[0] * b.v[2];
        v[2] = a.v[0] * b.v[1] - a.v[1] * b.v[0];
    }

    /** Normalizes the vector to unit length */
    final void normalize() {
        // A zero-length vector gives 0/0, so every component becomes NaN.
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] = v[0] / length;
        v[1] = v[1] / length;
        v[2] = v[2] / length;
    }
}
