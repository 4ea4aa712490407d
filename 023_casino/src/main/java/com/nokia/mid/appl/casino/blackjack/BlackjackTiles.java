/*
 * Builds a vertical column of NumberedTile buttons from a bit mask and, on each call to animate,
 * moves every tile toward its slot and draws it. The constructor also sets the static NumberedTile
 * base position, which is shared by all tiles.
 */
package com.nokia.mid.appl.casino.blackjack;

import com.nokia.mid.appl.casino.Messages;
import com.nokia.mid.appl.casino.common.NumberedTile;

import java.util.Vector;

public final class BlackjackTiles {
	int x;
	int y;
	public int secondIndex = 0;
	public int firstIndex = 0;
	private int[] offsets = new int[10];
	private Vector tiles;

	public BlackjackTiles(int posX, int posY) {
		this.x = posX;
		this.y = posY;
		NumberedTile.baseX = posX;
		NumberedTile.baseY = posY;
		this.tiles = new Vector<>();
		this.secondIndex = 0;
		this.firstIndex = 0;

		int i;
		for (i = 0; i < 10; ++i) {
			// Slot offsets are 23, 45, 67, ..., which puts each slot 22 px below the one before
			// it.
			this.offsets[i] = (i + 1) * 23 - i;
		}

	}

	private void addTile(NumberedTile tile) {
		this.tiles.addElement(tile);
	}

	private void addTile(String label) {
		this.addTile(new NumberedTile((short) this.tiles.size(), label));
	}

	private static boolean hasFlag(int value, int flag) {
		// True only when every bit of flag is set in value.
		if ((value & flag) == flag) {
			return true;
		}

		return false;
	}

	/**
	 * Tiles are added in a fixed order: the five bet amounts, then bits 4096 and 8192, then bits
	 * 32 to 2048. Each tile's index is its position in that order. firstIndex and secondIndex
	 * store the count after adding the 512 and 2048 tiles, so each is one past that tile's index.
	 * For flags 1|2|512, the tiles are "$ 5" and "$ 10", message 119 sits at index 2, and
	 * firstIndex is 3.
	 */
	public final void buildLabels(int flags) {
		if (hasFlag(flags, 1)) {
			this.addTile("$ 5");
		}

		if (hasFlag(flags, 2)) {
			this.addTile("$ 10");
		}

		if (hasFlag(flags, 4)) {
			this.addTile("$ 25");
		}

		if (hasFlag(flags, 8)) {
			this.addTile("$ 50");
		}

		if (hasFlag(flags, 16)) {
			this.addTile("$ 100");
		}

		if (hasFlag(flags, 4096)) {
			this.addTile(Messages.get(71) + "?");
		}

		if (hasFlag(flags, 8192)) {
			this.addTile(Messages.get(21));
		}

		if (hasFlag(flags, 32)) {
			this.addTile(Messages.get(64));
		}

		if (hasFlag(flags, 64)) {
			this.addTile(Messages.get(123));
		}

		if (hasFlag(flags, 128)) {
			this.addTile(Messages.get(86));
		}

		if (hasFlag(flags, 256)) {
			this.addTile(Messages.get(109));
		}

		if (hasFlag(flags, 512)) {
			this.addTile(Messages.get(119));
			this.firstIndex = this.tiles.size();
		}

		if (hasFlag(flags, 1024)) {
			this.addTile(Messages.get(88));
		}

		if (hasFlag(flags, 2048)) {
			this.addTile(Messages.get(46));
			this.secondIndex = this.tiles.size();
		}

	}

	public final int count() {
		return this.tiles == null ? 0 : this.tiles.size();
	}

	public final void animate() {
		for (int i = 0; i < this.tiles.size(); i++) {
			NumberedTile tile = (NumberedTile) this.tiles.elementAt(i);
			boolean shouldDraw = true;
			if (tile != null) {
				// Each tile moves toward its own slot, y plus offsets[i].
				tile.animateTo(this.x, this.y + this.offsets[i]);
			} else {
				shouldDraw = !tile.animateTo(this.x, this.y);
			}

			if (shouldDraw) {
				tile.draw();
			}
		}

	}
}
