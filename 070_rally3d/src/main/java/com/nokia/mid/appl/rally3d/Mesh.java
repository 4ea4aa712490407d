/*
 * Reads a binary model resource into M3G geometry and draws it in immediate mode. load parses a
 * little-endian stream in one pass: a skipped header, a normal flag, the vertex count, fixed-point
 * positions, texture coordinates, optional normals and triangle indices. It then builds the vertex
 * buffer, the index strips and an appearance whose compositing mode the other methods share.
 * setTexture and setDepthEnabled change that appearance in place, and render submits buffer,
 * strips and appearance with the caller's transform, so load must finish before any of them is
 * called.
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
 * 3D mesh class for loading and rendering models.
 * Loads vertex data from a binary file and creates M3G VertexBuffer and TriangleStripArray.
 */
final class Mesh {

    /**
     * Vertex positions, three 16-bit components per vertex, attached to vb with a 0.001 scale.
     */
    private VertexArray verts = null;
    /**
     * Texture coordinates, two signed-byte components per vertex, attached to vb with a 1/128
     * scale.
     */
    private VertexArray texCoords = null;
    private VertexBuffer vb = null;
    private TriangleStripArray ts = null;
    /**
     * Shared by every render call; setTexture and setDepthEnabled change it in place, so their
     * changes apply from the next render on.
     */
    private Appearance appearance = null;
    private CompositingMode cm = null;

    final void load(String filename) {
        try {
            InputStream file = getClass().getResourceAsStream(filename);
            // The first 16 bytes are read and discarded; every field after them is little-endian.
            int temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();
            temp = file.read();

            // Non-zero when the file contains normals
            int normalCount = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;

            // Number of vertices
            int vertexCount = file.read() + file.read() * 256;
            // Two more bytes after the 16-bit vertex count are skipped.
            temp = file.read();
            temp = file.read();

            // Load vertex positions
            short[] vertices = new short[vertexCount * 3];
            // All three arrays are sized from the header's vertexCount before any vertex data is
            // read.
            byte[] texCoordData = new byte[vertexCount * 2];
            byte[] normals = new byte[vertexCount * 3];

            int x, y, z;
            for (int i = 0; i < vertexCount; i++) {
                // Each coordinate is a 4-byte little-endian integer, divided by 16 through the
                // shift before narrowing to short; bytes 00 7D 00 00 give 32000, stored as 2000,
                // which the 0.001 scale turns into 2.0.
                x = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                y = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                z = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                vertices[i * 3 + 0] = (short) (x >> 4);
                vertices[i * 3 + 1] = (short) (y >> 4);
                vertices[i * 3 + 2] = (short) (z >> 4);
            }

            // Load texture coordinates
            int u, v;
            for (int i = 0; i < vertexCount; i++) {
                u = file.read() + file.read() * 256;
                v = file.read() + file.read() * 256;
                // Each 16-bit value is divided by 8 and capped at 127 to fit a signed byte; with
                // the 1/128 scale, 800 becomes 100 and reads as about 0.78, while 2000 becomes
                // 250, is capped to 127 and reads as about 0.99.
                u = (u >> 3);
                v = (v >> 3);
                if (u > 127) u = 127;
                if (v > 127) v = 127;
                texCoordData[i * 2 + 0] = (byte) u;
                texCoordData[i * 2 + 1] = (byte) v;
            }

            // Load normals (if present)
            if (normalCount != 0) {
                // The normal block is present only when the header flag is non-zero, and it must
                // be consumed here so the index count below is read from the right offset.
                for (int i = 0; i < vertexCount; i++) {
                    x = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                    y = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                    z = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
                    // Shifting by 7 divides each 4-byte value by 128 before narrowing to a byte.
                    normals[i * 3 + 0] = (byte) (x >> 7);
                    normals[i * 3 + 1] = (byte) (y >> 7);
                    normals[i * 3 + 2] = (byte) (z >> 7);
                }
            }

            // Load indices and build triangle strip array
            int indexCount = file.read() + file.read() * 256 + file.read() * 256 * 256 + file.read() * 256 * 256 * 256;
            // A 4-byte count is followed by that many indices of 2 little-endian bytes each.
            int[] indices = new int[indexCount];
            int[] strips = new int[indexCount / 3];

            for (int i = 0; i < indexCount; i++) {
                indices[i] = file.read() + file.read() * 256;
            }
            // Every strip has length 3, so each group of three indices becomes a separate
            // triangle; an indexCount of 12 gives 4 strips.
            for (int i = 0; i < indexCount / 3; i++) {
                strips[i] = 3;
            }

            // Create M3G objects
            vb = new VertexBuffer();
            // Arguments are vertex count, 3 components and 2 bytes per component, matching the
            // short array.
            verts = new VertexArray(vertices.length / 3, 3, 2);
            verts.set(0, vertices.length / 3, vertices);

            vb.setPositions(verts, 0.001f, null);

            // One byte per component here, matching the byte array built from the clamped
            // coordinates.
            texCoords = new VertexArray(texCoordData.length / 2, 2, 1);
            texCoords.set(0, texCoordData.length / 2, texCoordData);

            vb.setTexCoords(0, texCoords, 0.0078125f, null);
            ts = new TriangleStripArray(indices, strips);

            appearance = new Appearance();
            cm = new CompositingMode();
            cm.setAlphaWriteEnable(false);
            cm.setBlending(CompositingMode.REPLACE);
            // Must come after cm is created, since setDepthEnabled writes into cm.
            setDepthEnabled(true);
            appearance.setCompositingMode(cm);

            // An IOException above jumps to the empty catch and returns, leaving fields not yet
            // assigned as null; the other methods need a load that reached this point.
            file.close();
        } catch (IOException ioe) {
        }
    }

    /** Sets the texture for this mesh */
    final void setTexture(Texture2D tex) {
        // Binds the texture to unit 0, the unit whose coordinates load supplied.
        appearance.setTexture(0, tex);
    }

    /** Enables or disables depth testing and writing */
    final void setDepthEnabled(boolean enabled) {
        // Test and write switch together, so disabling draws the mesh over earlier geometry
        // without writing depth for later draws.
        cm.setDepthTestEnable(enabled);
        cm.setDepthWriteEnable(enabled);
    }

    /** Renders the mesh with the given transform */
    final void render(Graphics3D g, Transform transform) {
        // Immediate-mode draw; the caller must already have bound g to a target.
        g.render(vb, ts, appearance, transform);
    }
}
