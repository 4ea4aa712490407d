package com.nokia.mid.appl.wara;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Particles live in one flat int array, 6 ints each. Two free lists are threaded through slot [1]:
 * cells below sourceCount hold foam, the rest hold spray.
 */
public class ParticleSystem {
	static final int[] palette = {0x4488FF, 0x6699FF, 0x88AAFF, 0xAABBFF,
			0xCCCCFF, 0xDDDDFF, 0xEEEEFF};

	// 6 cells of data
	// [0] location x in 1/64 pixels
	// [1] location y in 1/64 pixels, or nextFree
	// [2] velocity x
	// [3] velocity y
	// [4] life or -life. >=0 is foam, <0 is spray
	// [5] steps taken
	public int[] particles; //(x, y, vx, vy, life, steps)

	public int sourceCount, reserveCount;
	int total;
	public int freeHead, activeHead;

	public Vector deferred;

	public RiverMidlet midlet;

	public ParticleSystem(RiverMidlet midlet, int sourceCount, int reserveCount) {
		this.midlet = midlet;
		this.sourceCount = sourceCount;
		this.reserveCount = reserveCount;
		total = sourceCount + reserveCount;
		particles = new int[total * 6];

		// Both lists start full, foam from cell 0 and spray from cell sourceCount. sourceCount
		// must be at least 1, or the foam end marker below is written at a negative index and
		// throws.
		freeHead = 0;
		activeHead = this.sourceCount;

		for (int i = 0; i < total; ++i) {
			// -444 in x marks a dead cell, and render and update skip it.
			particles[i * 6 + 0] = -444;
			particles[i * 6 + 1] = i + 1;
		}
		// make the last ones bad pointers
		particles[(this.sourceCount - 1) * 6 + 1] = -1;
		particles[(total - 1) * 6 + 1] = -1;

		deferred = new Vector();
	}

	void burst(RiverMidlet.Marker cell) {
		int count = cell.type;
		while (count-- != 0) {
			spawn(cell);
		}
	}

	void spawn(RiverMidlet.Marker cell) {
		int index;
		int x;
		int y;
		// Only an active Marker takes a spray cell. Everything else, including random spawns,
		// takes a foam cell.
		boolean spray = cell != null && cell.active;
		if (spray)
			index = activeHead;
		else
			index = freeHead;

		if (index < 0)
			return; // out of particles

		// This turns the cell number into an array offset, which is the value release expects.
		index *= 6;

		if (spray)
			activeHead = particles[index + 1];
		else
			freeHead = particles[index + 1];

		if (cell == null) {
			// random location
			x = midlet.cameraOriginX
					+ (Math.abs(RiverMidlet.random.nextInt()) % (16 * 16 * 32));
			y = midlet.cameraY
					+ (Math.abs(RiverMidlet.random.nextInt()) 
							% (RiverMidlet.screenHeight << 6));
		} else {
			// Tile centre in 1/64 pixels: tileX 2 gives 40 px, which is 2560.
			x = cell.x * 16 + 8;
			x <<= 6;
			y = cell.y * 16 + 8;
			y <<= 6;
		}
		if (!spray) {
			// The jitter is -1023..1023, up to 16 pixels either way.
			x = x + (RiverMidlet.random.nextInt() % (4 << 8));
			y = y + (RiverMidlet.random.nextInt() % (4 << 8));
			particles[index + 0] = x; // x
			particles[index + 1] = y; // y
			particles[index + 2] = 0; // vel x
			particles[index + 3] = 0; // vel y
			particles[index + 4] = 10 + (RiverMidlet.random.nextInt() & 7); // life
		} else {
			particles[index + 2] = RiverMidlet.random.nextInt() % (1 << (6 + 2));
			particles[index + 3] = RiverMidlet.random.nextInt() % (1 << (6 + 2));
			// Spray starts four steps along its velocity, and each component is in -255..255.
			x = x + (particles[index + 2] << 2);
			y = y + (particles[index + 3] << 2);
			particles[index + 0] = x;
			particles[index + 1] = y;
			// The arithmetic shift keeps the sign, so -10..-17 halves to -5..-9. Spray lives 5 to
			// 9 steps and foam lives 10 to 17.
			particles[index + 4] = -(10 + (RiverMidlet.random.nextInt() & 7)) >> 1; // life
		}
		particles[index + 5] = 0; // stepcount
	}

	// kills the particle and returns it to its free list for reuse
	void release(int index) {
		particles[index + 0] = -444;
		int cell = index / 6;
		if (cell < sourceCount) {
			particles[index + 1] = freeHead;
			freeHead = cell;
		} else {
			particles[index + 1] = activeHead;
			activeHead = cell;
		}
	}

	/**
	 * Synchronized with update, since both walk the shared array.
	 */
	public synchronized void render(Graphics gc) {
		int count = total;
		int i = 0;
		int finc = 0;
		while (count != 0) {
			if (particles[i + 0] != -444) {
				if (particles[i + 4] < 0)
					gc.setColor(0xffffff);
				else {
					// The colour comes from speed: |vx+vy| 100 gives index 3, and 224 or more
					// falls past the palette to white.
					finc = Math.abs(particles[i + 2] + particles[i + 3]) >> 5;
					if (finc < palette.length)
						gc.setColor(palette[finc]);
					else
						gc.setColor(0xffffff);
				}
				int x = ((particles[i + 0] - midlet.cameraOriginX) >> 6) 
						- (RiverMidlet.screenWidth / 2);
				int y = ((particles[i + 1] - midlet.cameraY) >> 6) 
						- (RiverMidlet.screenHeight / 2);
				gc.fillRect(x, y, 2, 2);
			}

			--count;
			i += 6;
		}
	}

	// moves the particles, lets foam drift along the tile flow,
	// retires dead ones and spawns new ones
	public synchronized void update() {
		int count = total;
		int i = 0;
		int x, y;
		// The window is 8 tile columns by 9 rows. Foam outside it does not steer, and any particle
		// that ends a step outside it dies.
		int cellLeft = this.midlet.tileColumn << 3;
		int cellRight = (cellLeft + 8);
		int cellTop = (midlet.cameraY >> 6) / 16;
		int cellBottom = (cellTop + 8 + 1);
		int tx, ty, cellIndex, packedExtra, direction, unpackedDirection, tx2, ty2;
		while (count != 0) {
			if (particles[i + 0] != -444) {
				x = particles[i + 0];
				y = particles[i + 1];
				x >>= 6;
				y >>= 6;
				tx = x / 16;
				ty = y / 16;

				if (particles[i + 4] >= 0) {
					// foam
					if (tx >= cellLeft && tx < cellRight && ty >= cellTop
							&& ty < cellBottom) {
						// find nearest cell
						cellIndex = midlet.level.indexOf(tx, ty);
						// does cell force a velocity
						packedExtra = midlet.level.tileExtra[cellIndex] & 0xff;
						direction = packedExtra & 0xf;
						unpackedDirection = RiverMidlet.gridToPixel(packedExtra);
						
						tx2 = unpackedDirection * TileMap.dirOffsets[direction << 1];
						ty2 = unpackedDirection * TileMap.dirOffsets[(direction << 1) + 1];

						direction = 64 * RiverMidlet.sinShort(particles[i + 1] >> 4);
						direction = tx2 + (direction >> (14));
						// directionGoal + (curdir - directionGoal) / 8
						particles[i + 2] = direction + ((particles[i + 2] - direction) >> 3); 
						particles[i + 3] = ty2 + ((particles[i + 3] - ty2) >> 3);
					}
				}

				// Only spray gets gravity, 8 units down per step.
				if (particles[i + 4] < 0)
					particles[i + 3] += 8;

				particles[i + 0] += particles[i + 2];
				particles[i + 1] += particles[i + 3];

				x = particles[i + 0];
				y = particles[i + 1];
				x >>= 6;
				y >>= 6;
				tx = x / 16;
				ty = y / 16;

				// A particle dies once its step count reaches |life| or it moves out of the
				// window.
				if (++particles[i + 5] < Math.abs(particles[i + 4]) && tx >= cellLeft && tx < cellRight
						&& ty >= cellTop && ty < cellBottom) {
					cellIndex = midlet.level.indexOf(tx, ty);
					// front or spray
					if (particles[i + 4] >= 0) {
						// foam
						// does cell block foam
						packedExtra = midlet.level.tileIds[cellIndex];
						// Foam dies on a tile with any direction bits set. Negative tile ids mean
						// there is no tile.
						if (packedExtra >= 0 && (TileMap.directionBits[packedExtra] != 0)) {
							release(i);
						}
					}
				} else {
					// kill particle
					release(i);
				}
			}

			--count;
			i += 6;
		}

		count = deferred.size();
		// Walks backwards so that removing an entry never shifts one not yet visited.
		while (count != 0) {
			RiverMidlet.Marker cell = (RiverMidlet.Marker) deferred.elementAt(count - 1);
			burst(cell);

			// An active entry bursts spray once here before it is dropped.
			if (cell.active)
				deferred.removeElementAt(count - 1);

			--count;
		}

		burst(midlet.raft.cellInfo);
		// Four random foam particles are added on every update.
		count = 4;
		while (count != 0) {
			spawn(null);
			--count;
		}
	}
}
