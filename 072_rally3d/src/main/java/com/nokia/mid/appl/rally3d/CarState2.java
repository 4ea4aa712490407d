/*
 * Holds a car's simulation state (body position, velocity and heading, plus data for each of four
 * wheels) and moves it through binary streams. save writes a fixed sequence of values, and load
 * reads the same sequence back into the existing objects. copyFrom copies every field value by
 * value. load relies on copyFrom to snapshot the state first, so a stream that fails midway leaves
 * the object as it was. The order in save and load must stay identical, since nothing in the
 * stream marks where a field begins.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class CarState2 {
	Vec4 position = new Vec4();
	Vec4 velocity = new Vec4();
	Vec4 heading = new Vec4();
	/**
	 * Each per-wheel array has exactly four slots, filled in the constructor; save, load and
	 * copyFrom all loop over indices 0 to 3, so changing the wheel count means changing every one
	 * of those loops.
	 */
	Vec4[] wheelPositions;
	Vec4[] wheelVelocities;
	float[] wheelAngles;
	float[] wheelSpins;
	float[] wheelLoads;
	float speed = 0.0F;
	float steer = 0.0F;
	float throttle = 0.0F;
	int gear = 0;

	CarState2() {
		this.wheelPositions = new Vec4[4];
		this.wheelVelocities = new Vec4[4];
		this.wheelAngles = new float[4];
		this.wheelSpins = new float[4];
		this.wheelLoads = new float[4];

		for (int i = 0; i < 4; i++) {
			this.wheelPositions[i] = new Vec4();
			this.wheelVelocities[i] = new Vec4();
			this.wheelAngles[i] = 0.0F;
			this.wheelSpins[i] = 0.0F;
			this.wheelLoads[i] = 0.0F;
		}

	}

	/**
	 * Writes 3 floats, 1 int, 9 body floats and 9 floats per wheel, so 13 + 36 = 49 four-byte
	 * values, 196 bytes in all; only components 0 to 2 of each vector are stored.
	 */
	void save(DataOutputStream stream) {
		try {
			stream.writeFloat(this.speed);
			stream.writeFloat(this.steer);
			stream.writeFloat(this.throttle);
			stream.writeInt(this.gear);
			stream.writeFloat(this.position.components[0]);
			stream.writeFloat(this.position.components[1]);
			stream.writeFloat(this.position.components[2]);
			stream.writeFloat(this.velocity.components[0]);
			stream.writeFloat(this.velocity.components[1]);
			stream.writeFloat(this.velocity.components[2]);
			stream.writeFloat(this.heading.components[0]);
			stream.writeFloat(this.heading.components[1]);
			stream.writeFloat(this.heading.components[2]);

			for (int i = 0; i < 4; ++i) {
				stream.writeFloat(this.wheelPositions[i].components[0]);
				stream.writeFloat(this.wheelPositions[i].components[1]);
				stream.writeFloat(this.wheelPositions[i].components[2]);
				stream.writeFloat(this.wheelVelocities[i].components[0]);
				stream.writeFloat(this.wheelVelocities[i].components[1]);
				stream.writeFloat(this.wheelVelocities[i].components[2]);
				stream.writeFloat(this.wheelAngles[i]);
				stream.writeFloat(this.wheelSpins[i]);
				stream.writeFloat(this.wheelLoads[i]);
			}
		} catch (Exception e) {
			;
		}

	}

	void load(DataInputStream stream) {
		// The snapshot is taken before reading because fields are overwritten one at a time;
		// without it, a failure after the gear is read would leave new speed values mixed with old
		// position values.
		CarState2 previous = new CarState2();
		previous.copyFrom(this);
		try {
			this.speed = stream.readFloat();
			this.steer = stream.readFloat();
			this.throttle = stream.readFloat();
			this.gear = stream.readInt();
			this.position.components[0] = stream.readFloat();
			this.position.components[1] = stream.readFloat();
			this.position.components[2] = stream.readFloat();
			this.velocity.components[0] = stream.readFloat();
			this.velocity.components[1] = stream.readFloat();
			this.velocity.components[2] = stream.readFloat();
			this.heading.components[0] = stream.readFloat();
			this.heading.components[1] = stream.readFloat();
			this.heading.components[2] = stream.readFloat();

			for (int i = 0; i < 4; ++i) {
				this.wheelPositions[i].components[0] = stream.readFloat();
				this.wheelPositions[i].components[1] = stream.readFloat();
				this.wheelPositions[i].components[2] = stream.readFloat();
				this.wheelVelocities[i].components[0] = stream.readFloat();
				this.wheelVelocities[i].components[1] = stream.readFloat();
				this.wheelVelocities[i].components[2] = stream.readFloat();
				this.wheelAngles[i] = stream.readFloat();
				this.wheelSpins[i] = stream.readFloat();
				this.wheelLoads[i] = stream.readFloat();
			}
		} catch (Exception e) {
			// A short or failing stream stops reading, and every field is put back to the
			// value it held before the load.
			this.copyFrom(previous);
		}

	}

	/**
	 * Copies values into this object's own vectors and arrays instead of taking the other object's
	 * references, so the two states stay independent afterwards.
	 */
	void copyFrom(CarState2 other) {
		this.speed = other.speed;
		this.steer = other.steer;
		this.throttle = other.throttle;
		this.gear = other.gear;
		this.position.components[0] = other.position.components[0];
		this.position.components[1] = other.position.components[1];
		this.position.components[2] = other.position.components[2];
		this.velocity.components[0] = other.velocity.components[0];
		this.velocity.components[1] = other.velocity.components[1];
		this.velocity.components[2] = other.velocity.components[2];
		this.heading.components[0] = other.heading.components[0];
		this.heading.components[1] = other.heading.components[1];
		this.heading.components[2] = other.heading.components[2];

		for (int i = 0; i < 4; ++i) {
			this.wheelPositions[i].components[0] = other.wheelPositions[i].components[0];
			this.wheelPositions[i].components[1] = other.wheelPositions[i].components[1];
			this.wheelPositions[i].components[2] = other.wheelPositions[i].components[2];
			this.wheelVelocities[i].components[0] = other.wheelVelocities[i].components[0];
			this.wheelVelocities[i].components[1] = other.wheelVelocities[i].components[1];
			this.wheelVelocities[i].components[2] = other.wheelVelocities[i].components[2];
			this.wheelAngles[i] = other.wheelAngles[i];
			this.wheelSpins[i] = other.wheelSpins[i];
			this.wheelLoads[i] = other.wheelLoads[i];
		}

	}
}
