// Stand-in for JSR-184 (M3G) javax.microedition.m3g. VertexBuffer: keeps its arrays, their scales and biases (Graphics3D reads them).
package javax.microedition.m3g;

public class VertexBuffer {
    VertexArray positions, colors;
    float positionScale = 1, texCoordScale = 1;
    float[] positionBias, texCoordBias;
    final VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray coords, float scale, float[] bias) {
        texCoords[index] = coords;
        if (index == 0) {
            texCoordScale = scale;
            texCoordBias = bias;
        }
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }
}
