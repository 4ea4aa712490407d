// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Image2D: keeps its format and image; Graphics3D reads its texels.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;
    private int[] texels;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    /** The texel at (u, v), texture coordinates wrapped into 0..1, as 0xRRGGBB. */
    int sample(float u, float v) {
        Image img = (Image) image;
        int w = img.getWidth(), h = img.getHeight();
        if (texels == null) {
            texels = new int[w * h];
            img.getRGB(texels, 0, w, 0, 0, w, h);
        }
        int x = (int) Math.floor(u * w) % w, y = (int) Math.floor(v * h) % h;
        return texels[(y < 0 ? y + h : y) * w + (x < 0 ? x + w : x)] & 0xFFFFFF;
    }
}
