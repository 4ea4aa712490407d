package com.nokia.mid.appl.rally3d;

import javax.microedition.m3g.VertexArray;

/** Holds vertex and normal data for a 3D mesh */
final class MeshData {
    /**
     * Plain holder with no logic; both fields start null.
     */
    VertexArray positions;
    byte[] normals;
}
