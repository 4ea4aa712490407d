/*
 * Holds one car's values at one moment; only the two vectors are created here, and every other
 * field starts at zero.
 */
package com.nokia.mid.appl.rally3d;

/**
 * 自動車に於ける一つの様子を現わす。
 */
final class CarState {

	Vector3 position;
	Vector3 velocity;
	
	short rotation, tilt;

	float speed;

	float steering;

	float grip;
	
	float throttle;

	short lap;
	
	short checkpoint;
	
	short damage;
	
	short fuel;
	
	short rank;
	
	float mass;

	/**
	 * 新しい自動車状態を生成する
	 */
	CarState() {
		position = new Vector3();
		velocity = new Vector3();
	}
}
