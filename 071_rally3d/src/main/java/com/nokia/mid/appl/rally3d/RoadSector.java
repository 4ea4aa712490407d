package com.nokia.mid.appl.rally3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * One block of road in RallyCanvas's ring of 16: the ground of one track segment, built again by
 * update from the segment's start point, direction, slope and turn, stepped as loadTrack steps
 * them. Across the road lie 7 lanes (3 is the road, 4-6 the left side, 2-0 the right side); along
 * it sampleCount + 1 columns. Each lane row holds, per column, its left and its right edge vertex
 * (x, y, z, scaled by 8). Walls stand at the outer edges of lanes 6 and 0.
 */
final class RoadSector {

	static int rowCount;
	static int sampleCount = 2;
	static int sectorWidth = 8;
	private static final int[] laneEdges = {-24, -20, -16, -12, 12, 16, 20, 24};
	private static int viewportX, viewportY, viewportW, viewportH;
	private static Texture2D texture;
	private static SpriteFrames[] billboards;
	private static int theme;

	Bounds bounds = new Bounds();
	int segmentIndex = -1;
	short leftBillboard = -1, rightBillboard = -1;
	int leftRow, rightRow;
	short[] vertices;
	byte[] hasObject = new byte[7];
	int contactCount;
	Vector3[] contactX = {new Vector3(), new Vector3()};
	Vector3[] contactZ = {new Vector3(), new Vector3()};
	private VertexBuffer vertexBuffer;
	private VertexArray positions;
	private TriangleStripArray strips;
	private Appearance appearance;

	RoadSector() {
		rowCount = 2 * (sampleCount + 1);
		vertices = new short[7 * rowCount * 3];
		positions = new VertexArray(7 * rowCount, 3, 2);
		vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positions, 0.125F, null);
		int[] lengths = new int[7];
		int[] indices = new int[7 * rowCount];
		for (int i = 0; i < 7; i++) {
			lengths[i] = rowCount;
		}
		for (int i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		strips = new TriangleStripArray(indices, lengths);
		appearance = new Appearance();
		appearance.setTexture(0, texture);
	}

	static void setViewport(int x, int y, int w, int h) {
		viewportX = x;
		viewportY = y;
		viewportW = w;
		viewportH = h;
	}

	static void init(Texture2D roadTexture, SpriteFrames[] billboardImages, boolean textured) {
		texture = textured ? roadTexture : null;
		billboards = billboardImages;
	}

	static void reset() {
		texture = null;
		billboards = null;
	}

	static void setTheme(int t) {
		theme = t;
	}

	/**
	 * Builds the block of segment seg from its data; prev and next (null at the track's ends) are
	 * not needed, as each segment's start point and direction continue the one before.
	 */
	void update(int seg, CarState data, CarState prev, CarState next) {
		segmentIndex = seg;
		Transform turn = new Transform();
		turn.postRotate(data.throttle, 0.0F, 1.0F, 0.0F);
		Vector3 point = new Vector3(data.position);
		Vector3 dir = new Vector3(data.velocity);
		float height = data.speed, rise = data.steering;
		float minX = 1e9F, minZ = 1e9F, maxX = -1e9F, maxZ = -1e9F;
		for (int k = 0; k <= sampleCount; k++) {
			float len = (float) Math.sqrt(dir.values[0] * dir.values[0] + dir.values[2] * dir.values[2]);
			// Left of the direction (dx, dz) is (dz, -dx).
			float lx = dir.values[2] / len, lz = -dir.values[0] / len;
			for (int row = 0; row < 7; row++) {
				for (int side = 0; side < 2; side++) {
					float u = laneEdges[row + 1 - side];
					float x = point.values[0] + lx * u, z = point.values[2] + lz * u;
					int v = (row * rowCount + 2 * k + side) * 3;
					vertices[v] = (short) (x * 8.0F);
					vertices[v + 1] = (short) (point.values[1] * 8.0F);
					vertices[v + 2] = (short) (z * 8.0F);
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minZ = Math.min(minZ, z);
					maxZ = Math.max(maxZ, z);
				}
			}
			if (k == 0 || k == sampleCount) {
				setWall(k == 0 ? contactX[0] : contactZ[0], point, lx, lz, laneEdges[7]);
				// A wall pushes back what crosses it from the left of its start-to-end line, so
				// the right wall runs from the block's far end to its near end.
				setWall(k == 0 ? contactZ[1] : contactX[1], point, lx, lz, laneEdges[0]);
			}
			point.values[1] = height;
			point.add(point, dir);
			for (int j = 0; j < sectorWidth / 2; j++) {
				height += rise;
				rise += data.grip;
				turn.transform(dir.values);
			}
		}
		contactCount = 2;
		for (int row = 0; row < 7; row++) {
			hasObject[row] = 1;
		}
		bounds.min.values[0] = minX;
		bounds.min.values[2] = minZ;
		bounds.max.values[0] = maxX;
		bounds.max.values[2] = maxZ;
		leftBillboard = data.checkpoint;
		leftRow = data.damage;
		rightBillboard = data.fuel;
		rightRow = data.rank;
		positions.set(0, 7 * rowCount, vertices);
	}

	private static void setWall(Vector3 end, Vector3 point, float lx, float lz, float u) {
		end.values[0] = point.values[0] + lx * u;
		end.values[1] = point.values[1];
		end.values[2] = point.values[2] + lz * u;
	}

	void render(Graphics3D g3d, Transform view) {
		if (segmentIndex >= 0) {
			g3d.render(vertexBuffer, strips, appearance, view);
		}
	}

	/**
	 * Draws the block's billboards in 2D at their spots (the far end of lane 3 + leftRow, left
	 * edge, and of lane 3 - rightRow, right edge), projected by cam, then proj, onto the viewport;
	 * the frame follows the distance.
	 */
	void renderBillboards(Graphics g, Transform proj, Transform cam) {
		if (leftBillboard > -1) {
			drawBillboard(g, proj, cam, leftBillboard, (3 + leftRow) * rowCount + rowCount - 2);
		}
		if (rightBillboard > -1) {
			drawBillboard(g, proj, cam, rightBillboard, (3 - rightRow) * rowCount + rowCount - 1);
		}
		g.setClip(0, 0, viewportX * 2 + viewportW, viewportY * 2 + viewportH);
	}

	private void drawBillboard(Graphics g, Transform proj, Transform cam, int image, int vertex) {
		if (billboards == null || image >= billboards.length) {
			return;
		}
		float[] p = {vertices[vertex * 3] / 8.0F, vertices[vertex * 3 + 1] / 8.0F, vertices[vertex * 3 + 2] / 8.0F, 1.0F};
		cam.transform(p);
		proj.transform(p);
		if (p[3] < 1.0F) {
			return;
		}
		int x = viewportX + (int) ((p[0] / p[3] + 1.0F) * viewportW / 2);
		int y = viewportY + (int) ((1.0F - p[1] / p[3]) * viewportH / 2);
		g.setClip(viewportX, viewportY, viewportW, viewportH);
		billboards[image].drawFrame(g, x, y, Math.min(5, (int) p[3] / 16));
	}
}
