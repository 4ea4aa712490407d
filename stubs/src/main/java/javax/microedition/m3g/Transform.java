// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Transform: a real 4x4 matrix (row-major), called members only.
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform t) {
        System.arraycopy(t.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** This = this * b. */
    public void postMultiply(Transform b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0;
                for (int k = 0; k < 4; k++) {
                    s += m[i * 4 + k] * b.m[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }

    public void postTranslate(float x, float y, float z) {
        Transform t = new Transform();
        t.m[3] = x;
        t.m[7] = y;
        t.m[11] = z;
        postMultiply(t);
    }

    public void postScale(float x, float y, float z) {
        Transform t = new Transform();
        t.m[0] = x;
        t.m[5] = y;
        t.m[10] = z;
        postMultiply(t);
    }

    /** Rotation by angle degrees about the axis (x, y, z), counter-clockwise. */
    public void postRotate(float angle, float x, float y, float z) {
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        // A zero axis with a nonzero angle is silently ignored here; M3G throws
        // IllegalArgumentException for it.
        if (angle == 0 || len == 0) {
            return;
        }
        x /= len;
        y /= len;
        z /= len;
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a), s = (float) Math.sin(a), t1 = 1 - c;
        Transform r = new Transform();
        r.set(new float[] {
            t1 * x * x + c, t1 * x * y - s * z, t1 * x * z + s * y, 0,
            t1 * x * y + s * z, t1 * y * y + c, t1 * y * z - s * x, 0,
            t1 * x * z - s * y, t1 * y * z + s * x, t1 * z * z + c, 0,
            0, 0, 0, 1});
        postMultiply(r);
    }

    /** Multiplies each 4-component column vector in v (x, y, z, w, ...) by this matrix, in place. */
    public void transform(float[] v) {
        // Components left over past a multiple of four stay as they are; M3G throws
        // IllegalArgumentException for such a length.
        for (int o = 0; o + 3 < v.length; o += 4) {
            float x = v[o], y = v[o + 1], z = v[o + 2], w = v[o + 3];
            for (int i = 0; i < 4; i++) {
                v[o + i] = m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3] * w;
            }
        }
    }
}
