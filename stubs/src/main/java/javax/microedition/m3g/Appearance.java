// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Appearance: keeps its compositing mode and textures.
package javax.microedition.m3g;

public class Appearance {
    CompositingMode compositingMode;
    final Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
