/*
 * Mutable per-car race data; the constructor allocates both vectors, so position and velocity
 * start non-null.
 */
package com.nokia.mid.appl.rally3d;

class CarState {

	Vec4 position;
	Vec4 velocity;
	short lap;
	short place;
	float throttle;
	float brake;
	float steering;
	float heading;
	short checkpoint;
	short damage;
	short boost;
	short rank;
	short pitstops;
	float fuel;

	CarState() {
		position = new Vec4();
		velocity = new Vec4();
	}
}
