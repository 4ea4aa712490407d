// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Texture2D: keeps its image and blending; M3G takes power-of-two images only.
package javax.microedition.m3g;

public class Texture2D {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    final Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
