/*
 * Parses a little-endian binary mesh resource into M3G objects and draws it. load reads a header,
 * per-vertex positions, texture coordinates, optional normals and an index list. It scales the
 * fixed-point values down to shorts and bytes, then builds a VertexBuffer, a TriangleStripArray of
 * three-index strips, and an Appearance with replace blending and depth testing. load must run
 * before setTexture, setDepthEnabled or render, because those use the objects it creates.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * 3D mesh model representation.
 * Loads a mesh from a resource, manages vertex buffers and rendering.
 */
class MeshModel {

    private VertexArray positions;
    private VertexArray texCoords;
    private VertexBuffer vertexBuffer;
    private TriangleStripArray strips;
    private Appearance appearance;
    private CompositingMode compositing;

    /**
     * Load model from resource file.
     * @param resourceName Resource path
     */
    void load(String resourceName) {
        try {
            InputStream stream = getClass().getResourceAsStream(resourceName);

            // Read header
            int version = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            // Header words are 32-bit little-endian, low byte first: bytes 10 20 00 00 give
            // 0x2010. Of these, only flags and vertexCount affect the rest of the parse.
            int scaleFixed = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            int boundsRadius = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            int reserved = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            int flags = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            // The vertex count is 16 bits. The two bytes after it are read and discarded so the
            // position block starts at the right offset.
            int vertexCount = stream.read() + stream.read() * 0x100;
            int pad1 = stream.read();
            int pad2 = stream.read();

            // Allocate vertex arrays
            short[] positionData = new short[vertexCount * 3];
            byte[] texCoordData = new byte[vertexCount * 2];
            byte[] normalData = new byte[vertexCount * 3];

            int i;

            // Read positions
            for (i = 0; i < vertexCount; i++) {
                // Each coordinate is a 32-bit value, and shifting right by 4 fits it into a short.
                // For example, 0x00012340 becomes 0x1234, which the 0.001 scale below renders as
                // 4.66.
                int x = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                int y = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                int z = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                positionData[i * 3 + 0] = (short) (x >> 4);
                positionData[i * 3 + 1] = (short) (y >> 4);
                positionData[i * 3 + 2] = (short) (z >> 4);
            }

            // Read texture coordinates
            for (i = 0; i < vertexCount; i++) {
                // The 16-bit coordinates are divided by 8 and clamped to 127 so they fit a signed
                // byte. For example, 1024 becomes 128, which is clamped to 127.
                int u = stream.read() + stream.read() * 0x100;
                int v = stream.read() + stream.read() * 0x100;
                u >>= 3;
                v >>= 3;
                if (u > 127) u = 127;
                if (v > 127) v = 127;
                texCoordData[i * 2 + 0] = (byte) u;
                texCoordData[i * 2 + 1] = (byte) v;
            }

            // Read normals if present
            if (flags != 0) {
                for (i = 0; i < vertexCount; i++) {
                    int nx = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                    int ny = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                    int nz = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
                    normalData[i * 3 + 0] = (byte) (nx >> 7);
                    normalData[i * 3 + 1] = (byte) (ny >> 7);
                    normalData[i * 3 + 2] = (byte) (nz >> 7);
                }
            }

            // Read triangle strips
            int indexCount = stream.read() + stream.read() * 0x100 + stream.read() * 0x10000 + stream.read() * 0x1000000;
            int[] indices = new int[indexCount];
            int[] stripLengths = new int[indexCount / 3];

            for (i = 0; i < indexCount; i++) {
                indices[i] = stream.read() + stream.read() * 0x100;
            }
            // Every strip has length 3, so each consecutive triple of indices is drawn as its own
            // triangle.
            for (i = 0; i < indexCount / 3; i++) {
                stripLengths[i] = 3;
            }

            // Create vertex buffer
            vertexBuffer = new VertexBuffer();
            // The arguments are vertex count, 3 components and 2 bytes per component, matching the
            // short array.
            positions = new VertexArray(positionData.length / 3, 3, 2);
            positions.set(0, positionData.length / 3, positionData);
            // Scale 0.001 with no bias, so a stored 1000 renders as 1.0.
            vertexBuffer.setPositions(positions, 0.001f, null);

            // Uses 1 byte per component. The scale of 1/128 maps the clamped 0..127 range to
            // 0..0.992.
            texCoords = new VertexArray(texCoordData.length / 2, 2, 1);
            texCoords.set(0, texCoordData.length / 2, texCoordData);
            vertexBuffer.setTexCoords(0, texCoords, 0.0078125f, null);

            strips = new TriangleStripArray(indices, stripLengths);

            // Create appearance
            appearance = new Appearance();
            compositing = new CompositingMode();
            compositing.setAlphaWriteEnable(false);
            compositing.setBlending(CompositingMode.REPLACE);
            // Must follow the creation of compositing, since setDepthEnabled writes to it.
            setDepthEnabled(true);
            appearance.setCompositingMode(compositing);

            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Set mesh texture.
     */
    void setTexture(Texture2D texture) {
        appearance.setTexture(0, texture);
    }

    /**
     * Enable/disable depth testing.
     * @param enabled true to enable
     */
    void setDepthEnabled(boolean enabled) {
        // Depth test and depth write are switched together.
        compositing.setDepthTestEnable(enabled);
        compositing.setDepthWriteEnable(enabled);
    }

    /**
     * Render mesh with given transform.
     */
    void render(Graphics3D g3d, Transform transform) {
        g3d.render(vertexBuffer, strips, appearance, transform);
    }
}
