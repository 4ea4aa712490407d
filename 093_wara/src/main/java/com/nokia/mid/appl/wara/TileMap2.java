/*
 * Loads a map made of 8x8 tile sheets and flattens it into per-tile arrays. load reads a list of
 * record offsets and a data blob, then calls buildIndex, loadTemplates and fillTiles in that
 * order. buildIndex shifts each record's coordinates so the smallest becomes 0 and builds grid,
 * which holds a record number per sheet slot. fillTiles then copies each record's template into
 * tileIds, tileAttrs, tileExtra and the packed tileGraphics and tileMasks, so indexOf and tileAt
 * work only after load.
 */
package com.nokia.mid.appl.wara;

import java.io.DataInputStream;

public class TileMap2 {
	
	static public TileMap blankTemplate = new TileMap();
	static {
		blankTemplate.allocate(8, 8);
	}
	
	// loading
	public int[] indices;
	public byte[] data;

	// templates
	public TileMap[] templates;

	// global
	public byte[] grid;
	public int offsetX, offsetY, width, height;
	public byte[] tileIds;
	public byte[] tileGraphics;

	public byte[] tileAttrs;
	public byte[] tileMasks;

	public byte[] tileExtra;

	public void load(String path, DataInputStream in) throws Exception {
		// Dropping the old arrays before System.gc lets the previous map be reclaimed before the
		// new one is allocated.
		tileIds = tileAttrs = tileExtra = tileGraphics = tileMasks = null;
		System.gc();

		int i;

		short count = in.readShort();
		indices = new int[count];

		i = 0;
		while (i < count) {
			indices[i++] = in.readShort();
		}

		data = new byte[in.readInt()];
		in.readFully(data);

		buildIndex();

		loadTemplates(path);

		fillTiles();

		// Templates are only needed while fillTiles copies them, so they are released afterwards.
		templates = null;
		System.gc();
	}

	void buildIndex() {
		int i;
		int counter;
		byte x;
		byte y;
		// find dimensions
		byte left = (byte) 127;
		byte top = (byte) 127;
		byte right = (byte) -128;
		byte bottom = (byte) -128;

		i = 0;
		while (i < indices.length) {
			// Each record keeps its template index at byte 0 and its signed sheet x and y at bytes
			// 2 and 3.
			x = data[indices[i] + 2];
			y = data[indices[i] + 3];
			left = (byte) Math.min(x, left);
			top = (byte) Math.min(y, top);
			right = (byte) Math.max(x, right);
			bottom = (byte) Math.max(y, bottom);
			++i;
		}

		// For example, x values from -2 to 3 give offsetX 2 and width 6.
		offsetX = -left;
		offsetY = -top;

		width = right - left + 1;
		height = bottom - top + 1;

		grid = new byte[width * height];

		// reset things to -1;
		counter = 0;
		// -1 marks a grid slot that no record covers.
		while (counter < grid.length) {
			grid[counter] = (byte) -1;
			++counter;
		}

		i = 0;
		while (i < indices.length) {
			// This shifts the coordinates in data itself, and fillTiles relies on the shifted
			// values.
			data[indices[i] + 2] += offsetX;
			data[indices[i] + 3] += offsetY;

			x = data[indices[i] + 2];
			y = data[indices[i] + 3];

			grid[x + (y * width)] = (byte) i;

			++i;
		}
	}

	public void loadTemplates(String path) throws Exception {
		DataInputStream in = null;
		try {
			String fullPath = path + "/"
					+ "templates.dat";
			in = new DataInputStream(getClass()
					.getResourceAsStream(fullPath));
			templates = new TileMap[TileMap.strings.length];

			int i = 0;
			while (i < templates.length) {
				templates[i] = new TileMap();
				templates[i].readFrom(in);

				++i;
			}
		} finally {
			if (in != null)
				in.close();
		}
	}

	void fillTiles() {
		int i;
		int j;
		int k;
		// 8x8 per tile sheet
		int x;
		int y;
		byte index; // the data[indices[i]] sheet index
		int ti; // new index
		int di; // data index

		tileIds = new byte[width * height * 8 * 8];
		tileAttrs = new byte[width * height * 8 * 8];

		tileExtra = new byte[width * height * 8 * 8];

		// Four tiles share a byte here, so each eight-tile row of a sheet takes two bytes.
		tileGraphics = new byte[(width * height * 8 * 8) / 4];
		tileMasks = new byte[(width * height * 8 * 8) / 4];

		i = 0;
		while (i < tileIds.length) {
			tileIds[i] = (byte) -1;
			tileAttrs[i] = (byte) -1;

			++i;
		}

		i = 0;
		while (i < indices.length) {
			x = data[indices[i] + 2];
			y = data[indices[i] + 3];

			index = data[indices[i]];

			// A negative template index leaves the sheet's tiles at -1.
			if (index < 0) {
				// empty
			} else {
				x *= 8;
				y *= 8;

				// exact copy from template
				di = 0;
				TileMap template = templates[index];

				j = 0;
				while (j < 8) {
					// for each row
					ti = x + ((y + j) * width * 8);
					k = 0;
					while (k < 8) {
						tileIds[ti + k] = template.tileIds[di];
						tileAttrs[ti + k] = template.rotations[di];

						tileExtra[ti + k] = template.extras[di];

						++k;
						++di;
					}
					++j;
				}

				// copy bits
				di = 0;
				j = 0;
				while (j < 8) {
					// for each row
					ti = (x / 4) + (((y + j) * width * 8) / 4);
					k = 0;
					while (k < 2) {
						tileGraphics[ti + k] = template.flags[di];
						tileMasks[ti + k] = template.terrain[di];

						++k;
						++di;
					}
					++j;
				}
			}

			++i;
		}
	}

	public int indexOf(int x, int y) {
		int i;
		// Rows span width*8 tiles, because each sheet is eight tiles wide.
		i = x + (y * (width * 8));
		return i;
	}

	public int tileAt(int xpixels, int ypixels) {
		// Both coordinates are divided by 8, and the result is the grid's record number or -1.
		int x = xpixels >> 3;
		int y = ypixels >> 3;
		int index = x + (y * width);
		return grid[index];
	}
}
