// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Background: keeps its colour-clear flag.
package javax.microedition.m3g;

public class Background {
    private boolean colorClear = true;

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
