// Stand-in for JSR-184 (M3G) javax.microedition.m3g. CompositingMode: keeps its settings.
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    int blending = REPLACE;
    private boolean alphaWrite = true, depthTest = true, depthWrite = true;

    /**
     * Takes any mode, unlike M3G, which throws IllegalArgumentException for an unknown one.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
