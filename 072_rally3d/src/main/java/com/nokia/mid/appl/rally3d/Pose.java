/*
 * Holds a mode, a heading and a 3D offset, defaulting to mode 0 and heading 180. save and load
 * stream exactly five values in the same order, and each swallows any exception. copyFrom
 * duplicates another pose into this one's existing vector.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class Pose {

	int mode;
	float heading;
	Vec4 offset;

	Pose() {
		offset = new Vec4();
		mode = 0;
		heading = 180F;
	}

	/**
	 * Only x, y and z of offset are written; the fourth component is left to its constructor value
	 * on load. If a write fails partway, the stream holds a truncated pose with no error reported.
	 */
	void save(DataOutputStream dataoutputstream) {
		try {
			dataoutputstream.writeInt(mode);
			dataoutputstream.writeFloat(heading);
			dataoutputstream.writeFloat(offset.components[0]);
			dataoutputstream.writeFloat(offset.components[1]);
			dataoutputstream.writeFloat(offset.components[2]);
		} catch (Exception exception) {
		}
	}

	/**
	 * The read order must mirror save; a failure partway leaves the remaining fields unchanged.
	 */
	void load(DataInputStream datainputstream) {
		try {
			mode = datainputstream.readInt();
			heading = datainputstream.readFloat();
			offset.components[0] = datainputstream.readFloat();
			offset.components[1] = datainputstream.readFloat();
			offset.components[2] = datainputstream.readFloat();
		} catch (Exception exception) {
		}
	}

	void copyFrom(Pose pose) {
		mode = pose.mode;
		heading = pose.heading;
		offset.components[0] = pose.offset.components[0];
		offset.components[1] = pose.offset.components[1];
		offset.components[2] = pose.offset.components[2];
	}
}
