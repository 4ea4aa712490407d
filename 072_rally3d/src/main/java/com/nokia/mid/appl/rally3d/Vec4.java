/*
 * A float vector with x, y, z and a fourth component w that constructors set to 1. add, subtract
 * and cross store their result in this vector from two operands and leave its w unchanged. dot and
 * normalize use only x, y and z.
 */
package com.nokia.mid.appl.rally3d;

class Vec4 {

	float[] components;

	Vec4() {
		components = new float[4];
		components[3] = 1.0F;
	}

	Vec4(float f, float f1, float f2) {
		components = new float[4];
		components[0] = f;
		components[1] = f1;
		components[2] = f2;
		components[3] = 1.0F;
	}

	Vec4(Vec4 vec4) {
		components = new float[4];
		components[0] = vec4.components[0];
		components[1] = vec4.components[1];
		components[2] = vec4.components[2];
		components[3] = vec4.components[3];
	}

	void set(Vec4 vec4) {
		components[0] = vec4.components[0];
		components[1] = vec4.components[1];
		components[2] = vec4.components[2];
		components[3] = vec4.components[3];
	}

	void add(Vec4 vec4, Vec4 vec4_1) {
		components[0] = vec4.components[0] + vec4_1.components[0];
		components[1] = vec4.components[1] + vec4_1.components[1];
		components[2] = vec4.components[2] + vec4_1.components[2];
	}

	void subtract(Vec4 vec4, Vec4 vec4_1) {
		components[0] = vec4.components[0] - vec4_1.components[0];
		components[1] = vec4.components[1] - vec4_1.components[1];
		components[2] = vec4.components[2] - vec4_1.components[2];
	}

	float dot(Vec4 vec4) {
		return components[0] * vec4.components[0] + components[1]
				* vec4.components[1] + components[2] * vec4.components[2];
	}

	/**
	 * Neither operand may be this vector, because x is overwritten before the y and z formulas
	 * read it.
	 */
	void cross(Vec4 vec4, Vec4 vec4_1) {
		components[0] = vec4.components[1] * vec4_1.components[2]
				- vec4.components[2] * vec4_1.components[1];
		components[1] = vec4.components[2] * vec4_1.components[0]
				- vec4.components[0] * vec4_1.components[2];
		components[2] = vec4.components[0] * vec4_1.components[1]
				- vec4.components[1] * vec4_1.components[0];
	}

	/**
	 * Divides by the xyz length, so (3, 0, 4) becomes (0.6, 0, 0.8); a zero vector turns into NaN
	 * components.
	 */
	void normalize() {
		float f = (float) Math.sqrt(components[0] * components[0]
				+ components[1] * components[1] + components[2]
				* components[2]);
		components[0] /= f;
		components[1] /= f;
		components[2] /= f;
	}
}
