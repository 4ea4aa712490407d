// Stand-in for JSR-184 (M3G) javax.microedition.m3g. VertexArray: holds its components (bytes or shorts) for real;
// Graphics3D reads them.
package javax.microedition.m3g;

public class VertexArray {
    final int componentCount;
    final short[] values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        componentCount = numComponents;
        values = new short[numVertices * numComponents];
    }

    public void set(int firstVertex, int numVertices, byte[] v) {
        for (int i = 0; i < numVertices * componentCount; i++) {
            values[firstVertex * componentCount + i] = v[i];
        }
    }

    public void set(int firstVertex, int numVertices, short[] v) {
        System.arraycopy(v, 0, values, firstVertex * componentCount, numVertices * componentCount);
    }
}
