package javax.microedition.m2g;

/** Stand-in for JSR-226's ScalableGraphics (the phone's SVG renderer, which MicroEmulator lacks): renders nothing. */
public class ScalableGraphics {

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    public void bindTarget(Object target) {
    }

    public void render(int x, int y, SVGImage image) {
    }

    public void releaseTarget() {
    }
}
