// Stand-in for JSR-184 (M3G) javax.microedition.m3g. VertexBuffer: keeps its arrays.
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions, colors;
    private final VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        texCoords[index] = coords;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }
}
