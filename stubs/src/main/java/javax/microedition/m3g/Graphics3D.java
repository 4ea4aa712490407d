// Stand-in for JSR-184 (M3G) javax.microedition.m3g. Graphics3D: a renderer is not rebuilt; this one
// draws each triangle flat-shaded on the bound lcdui Graphics: one colour per triangle (texture 0's
// texel at the triangle's middle, else its vertex colours, else grey), lit by the face's slope,
// clipped at the camera's near plane, back faces (clockwise on the screen) culled as M3G's default
// polygon mode does, drawn far to near: each render call's triangles at once, or, on a target bound
// with a depth buffer, all triangles of the binding at its release (no blending: additive geometry
// is left out).
package javax.microedition.m3g;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;
    private boolean depthBuffer;
    private final Vector faces = new Vector();
    private int viewX, viewY, viewW, viewH;
    private Camera camera;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
        this.depthBuffer = depthBuffer;
    }

    public void releaseTarget() {
        if (target != null) {
            draw();
        }
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewW = width;
        viewH = height;
    }

    public void clear(Background background) {
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        CompositingMode mode = appearance.compositingMode;
        VertexArray pos = vertices.positions;
        if (camera == null || pos == null || mode != null && mode.blending != CompositingMode.REPLACE) {
            return;
        }
        float[] model = new float[16], clip = new float[16];
        transform.get(model);
        Transform projection = new Transform();
        camera.getProjection(projection);
        projection.postMultiply(transform);
        projection.get(clip);
        // Each vertex in eye space (for the face's slope) and in clip space.
        int n = pos.values.length / pos.componentCount;
        float[] eye = new float[n * 4], proj = new float[n * 4];
        float[] bias = vertices.positionBias;
        for (int i = 0; i < n; i++) {
            float[] p = new float[4];
            for (int c = 0; c < 3; c++) {
                p[c] = pos.values[i * pos.componentCount + c] * vertices.positionScale + (bias == null ? 0 : bias[c]);
            }
            p[3] = 1;
            for (int r = 0; r < 4; r++) {
                eye[i * 4 + r] = model[r * 4] * p[0] + model[r * 4 + 1] * p[1] + model[r * 4 + 2] * p[2] + model[r * 4 + 3];
                proj[i * 4 + r] = clip[r * 4] * p[0] + clip[r * 4 + 1] * p[1] + clip[r * 4 + 2] * p[2] + clip[r * 4 + 3];
            }
        }
        TriangleStripArray strips = (TriangleStripArray) triangles;
        int at = 0;
        for (int s = 0; s < strips.stripLengths.length; s++) {
            for (int k = 0; k + 2 < strips.stripLengths[s]; k++) {
                // Every second triangle of a strip turns the other way round.
                int a = strips.indices[at + k], b = strips.indices[at + k + 1 + k % 2], c = strips.indices[at + k + 2 - k % 2];
                int[] face = project(proj, a, b, c, colour(vertices, appearance, a, b, c), shade(eye, a, b, c));
                if (face != null) {
                    faces.addElement(face);
                }
            }
            at += strips.stripLengths[s];
        }
        if (!depthBuffer) {
            draw();
        }
    }

    /** Draws the faces kept, far to near by their mean depth (the last element). */
    private void draw() {
        int[][] sorted = new int[faces.size()][];
        faces.copyInto(sorted);
        faces.removeAllElements();
        for (int i = 1; i < sorted.length; i++) {
            int[] f = sorted[i];
            int j = i;
            for (; j > 0 && sorted[j - 1][sorted[j - 1].length - 1] < f[f.length - 1]; j--) {
                sorted[j] = sorted[j - 1];
            }
            sorted[j] = f;
        }
        Graphics g = (Graphics) target;
        for (int i = 0; i < sorted.length; i++) {
            int[] f = sorted[i];
            g.setColor(f[0]);
            for (int k = 3; k + 2 < f.length - 1; k += 2) {
                g.fillTriangle(f[1], f[2], f[k], f[k + 1], f[k + 2], f[k + 3]);
            }
        }
    }

    /** The triangle's colour before lighting, as 0xRRGGBB. */
    private static int colour(VertexBuffer vb, Appearance appearance, int a, int b, int c) {
        Texture2D texture = appearance.textures[0];
        VertexArray tc = vb.texCoords[0];
        if (texture != null) {
            float u = 0, v = 0;
            if (tc != null) {
                float[] bias = vb.texCoordBias;
                u = (tc.values[a * tc.componentCount] + tc.values[b * tc.componentCount] + tc.values[c * tc.componentCount])
                    * vb.texCoordScale / 3 + (bias == null ? 0 : bias[0]);
                v = (tc.values[a * tc.componentCount + 1] + tc.values[b * tc.componentCount + 1] + tc.values[c * tc.componentCount + 1])
                    * vb.texCoordScale / 3 + (bias == null ? 0 : bias[1]);
            }
            return texture.image.sample(u, v);
        }
        VertexArray col = vb.colors;
        if (col == null) {
            return 0xC0C0C0;
        }
        int rgb = 0;
        for (int ch = 0; ch < 3; ch++) {
            int sum = (col.values[a * col.componentCount + ch] & 0xFF) + (col.values[b * col.componentCount + ch] & 0xFF)
                + (col.values[c * col.componentCount + ch] & 0xFF);
            rgb = rgb << 8 | sum / 3;
        }
        return rgb;
    }

    /** Light from above and behind the eye: 0.45 for a face seen edge-on to it, 1 for one facing it. */
    private static float shade(float[] e, int a, int b, int c) {
        float ux = e[b * 4] - e[a * 4], uy = e[b * 4 + 1] - e[a * 4 + 1], uz = e[b * 4 + 2] - e[a * 4 + 2];
        float vx = e[c * 4] - e[a * 4], vy = e[c * 4 + 1] - e[a * 4 + 1], vz = e[c * 4 + 2] - e[a * 4 + 2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len == 0) {
            return 1;
        }
        return 0.45F + 0.55F * Math.abs(0.3F * nx + 0.8F * ny + 0.52F * nz) / len;
    }

    /**
     * Clips the triangle to the near plane (clip z >= -w) and maps it onto the viewport: {colour,
     * x0, y0, x1, y1, ..., depth}, or null when nothing of it lies before the camera or it shows
     * its back.
     */
    private int[] project(float[] p, int a, int b, int c, int rgb, float light) {
        int[] in = {a, b, c};
        float[] poly = new float[16];
        int count = 0;
        for (int i = 0; i < 3; i++) {
            int s = in[i] * 4, t = in[(i + 1) % 3] * 4;
            float ds = p[s + 2] + p[s + 3], dt = p[t + 2] + p[t + 3];
            if (ds >= 0) {
                System.arraycopy(p, s, poly, count++ * 4, 4);
            }
            if (ds >= 0 != dt >= 0) {
                float f = ds / (ds - dt);
                for (int k = 0; k < 4; k++) {
                    poly[count * 4 + k] = p[s + k] + f * (p[t + k] - p[s + k]);
                }
                count++;
            }
        }
        if (count < 3) {
            return null;
        }
        int[] face = new int[2 + 2 * count];
        float area = 0;
        int r = Math.min(255, (int) ((rgb >> 16 & 0xFF) * light));
        int g = Math.min(255, (int) ((rgb >> 8 & 0xFF) * light));
        int bl = Math.min(255, (int) ((rgb & 0xFF) * light));
        face[0] = r << 16 | g << 8 | bl;
        float depth = 0;
        for (int i = 0; i < count; i++) {
            float w = Math.max(poly[i * 4 + 3], 1e-3F);
            face[1 + 2 * i] = viewX + (int) ((poly[i * 4] / w + 1) * viewW / 2);
            face[2 + 2 * i] = viewY + (int) ((1 - poly[i * 4 + 1] / w) * viewH / 2);
            depth += w;
        }
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            area += (float) face[1 + 2 * i] * face[2 + 2 * j] - (float) face[1 + 2 * j] * face[2 + 2 * i];
        }
        if (area > 0) {
            return null;
        }
        face[face.length - 1] = (int) (depth * 256 / count);
        return face;
    }
}
