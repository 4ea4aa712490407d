package com.nokia.mid.appl.rally3d;

/**
 * Helper class for storing point/vector of four elements.
 * Uses a homogeneous 4-component vector for 3D math operations.
 */
final class Vector3 {
    float[] values = null;

    /** Creates a new vector with w=1 (point representation) */
    Vector3() {
        values = new float[4];
        // w = 1 marks a point; add, subtract, cross and normalize never change values[3].
        values[3] = 1.0f;
    }

    /** Creates a new vector from x,y,z coordinates with w=1 */
    Vector3(float x, float y, float z) {
        values = new float[4];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = 1.0f;
    }

    /** Creates a copy of another vector */
    Vector3(Vector3 a) {
        // Gets its own array, so changes to the copy do not affect a.
        values = new float[4];
        values[0] = a.values[0];
        values[1] = a.values[1];
        values[2] = a.values[2];
        values[3] = a.values[3];
    }

    /** Copies values from another vector */
    final void set(Vector3 a) {
        values[0] = a.values[0];
        values[1] = a.values[1];
        values[2] = a.values[2];
        values[3] = a.values[3];
    }

    /** Sets this vector to the sum of two vectors */
    final void add(Vector3 a, Vector3 b) {
        values[0] = a.values[0] + b.values[0];
        values[1] = a.values[1] + b.values[1];
        values[2] = a.values[2] + b.values[2];
    }

    /** Sets this vector to the difference of two vectors */
    final void setDifference(Vector3 a, Vector3 b) {
        values[0] = a.values[0] - b.values[0];
        values[1] = a.values[1] - b.values[1];
        values[2] = a.values[2] - b.values[2];
    }

    /** Returns the dot product of this vector and another */
    final float dot(Vector3 a) {
        // Uses x, y, z only; w is ignored.
        return (values[0] * a.values[0] + values[1] * a.values[1] + values[2] * a.values[2]);
    }

    /** Sets this vector to the cross product of two vectors */
    final void cross(Vector3 a, Vector3 b) {
        // This vector must not be a or b: values[0] is overwritten before later lines read it. For
        // example, (1,0,0) x (0,1,0) gives (0,0,1).
        values[0] = a.values[1] * b.values[2] - a.values[2] * b.values[1];
        values[1] = a.values[2] * b.values[0] - a.values[0] * b.values[2];
        values[2] = a.values[0] * b.values[1] - a.values[1] * b.values[0];
    }

    /** Normalizes the vector to unit length */
    final void normalize() {
        // A zero-length vector gives 0/0, so every component becomes NaN.
        float length = (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        values[0] = values[0] / length;
        values[1] = values[1] / length;
        values[2] = values[2] / length;
    }
}
