// Stand-in for JSR-184 (M3G) javax.microedition.m3g. TriangleStripArray: keeps its indices and strip lengths.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    final int[] indices;
    final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices;
        this.stripLengths = stripLengths;
    }
}
