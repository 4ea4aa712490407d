// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Camera: keeps its perspective and hands it out as a projection matrix.
package javax.microedition.m3g;

public class Camera {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private float fovy = 60, aspect = 1, near = 1, far = 128;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** The OpenGL-style perspective matrix (camera looks down -z; clip w = -z). */
    public int getProjection(Transform t) {
        if (t != null) {
            float h = (float) (1.0 / Math.tan(Math.toRadians(fovy) / 2));
            t.set(new float[] {
                h / aspect, 0, 0, 0,
                0, h, 0, 0,
                0, 0, (near + far) / (near - far), 2 * near * far / (near - far),
                0, 0, -1, 0});
        }
        return PERSPECTIVE;
    }
}
