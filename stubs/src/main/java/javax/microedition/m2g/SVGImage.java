package javax.microedition.m2g;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for JSR-226's SVGImage (the phone's SVG engine, which MicroEmulator lacks): draws nothing. */
public class SVGImage {

    private int viewportWidth, viewportHeight;

    public static SVGImage createImage(InputStream stream, Object handler) throws IOException {
        return new SVGImage();
    }

    public void setViewportWidth(int width) {
        viewportWidth = width;
    }

    public void setViewportHeight(int height) {
        viewportHeight = height;
    }
}
