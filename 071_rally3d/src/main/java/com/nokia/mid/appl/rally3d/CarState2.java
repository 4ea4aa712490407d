/*
 * Holds one car's physics snapshot: three loose floats, a flags word, position, force and rotation
 * vectors, and per-wheel vectors and floats for exactly four wheels. write and read are a matched
 * pair over Data streams. read uses copyFrom twice: once to snapshot the current values and once
 * to restore them if a read fails. Every vector and array is allocated once in the constructor,
 * and read and copyFrom only overwrite their elements, so the objects themselves are never
 * replaced.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class CarState2
{

	float posX;
	float posY;
	float posZ;
	Vector3 position;
	Vector3 force;
	Vector3 rotation;
	Vector3 wheelPositions[];
	Vector3 wheelVelocities[];
	float wheelRotations[];
	float wheelSpeeds[];
	float wheelLoads[];
	/**
	 * Stored as a full 4-byte int between the three loose floats and the position vector.
	 */
	int flags;

	CarState2()
	{
		position = new Vector3();
		force = new Vector3();
		rotation = new Vector3();
		posX = 0.0F;
		posY = 0.0F;
		posZ = 0.0F;
		flags = 0;
		// The wheel count of 4 is repeated here and in the loops of write, read and copyFrom, and
		// it fixes the saved record size, so all of these must change together.
		wheelPositions = new Vector3[4];
		wheelVelocities = new Vector3[4];
		wheelRotations = new float[4];
		wheelSpeeds = new float[4];
		wheelLoads = new float[4];
		// Fills every slot, since write, read and copyFrom dereference each wheel entry without a
		// null check.
		for(int i = 0; i < 4; i++)
		{
			wheelPositions[i] = new Vector3();
			wheelVelocities[i] = new Vector3();
			wheelRotations[i] = 0.0F;
			wheelSpeeds[i] = 0.0F;
			wheelLoads[i] = 0.0F;
		}

	}

	/**
	 * Layout: 3 position floats, the flags int, 9 floats for the position, force and rotation
	 * vectors, then 9 floats for each of 4 wheels. That is 49 values, 196 bytes. Errors are
	 * swallowed, so a failed write leaves the stream short without telling the caller.
	 */
	final void write(DataOutputStream dataoutputstream)
	{
		try
		{
			// Each writeFloat and writeInt adds 4 bytes, big-endian as DataOutputStream defines.
			dataoutputstream.writeFloat(posX);
			dataoutputstream.writeFloat(posY);
			dataoutputstream.writeFloat(posZ);
			dataoutputstream.writeInt(flags);
			dataoutputstream.writeFloat(position.values[0]);
			dataoutputstream.writeFloat(position.values[1]);
			dataoutputstream.writeFloat(position.values[2]);
			dataoutputstream.writeFloat(force.values[0]);
			dataoutputstream.writeFloat(force.values[1]);
			dataoutputstream.writeFloat(force.values[2]);
			dataoutputstream.writeFloat(rotation.values[0]);
			dataoutputstream.writeFloat(rotation.values[1]);
			dataoutputstream.writeFloat(rotation.values[2]);
			// Per wheel there are 9 values: 3 position floats, 3 velocity floats, then rotation,
			// speed and load. Four wheels give 36, which with the 13 values above makes the 49 in
			// the layout note.
			for(int i = 0; i < 4; i++)
			{
				dataoutputstream.writeFloat(wheelPositions[i].values[0]);
				dataoutputstream.writeFloat(wheelPositions[i].values[1]);
				dataoutputstream.writeFloat(wheelPositions[i].values[2]);
				dataoutputstream.writeFloat(wheelVelocities[i].values[0]);
				dataoutputstream.writeFloat(wheelVelocities[i].values[1]);
				dataoutputstream.writeFloat(wheelVelocities[i].values[2]);
				dataoutputstream.writeFloat(wheelRotations[i]);
				dataoutputstream.writeFloat(wheelSpeeds[i]);
				dataoutputstream.writeFloat(wheelLoads[i]);
			}

		}
		catch(java.lang.Exception exception) { }
	}

	/**
	 * Must read in exactly the order write uses. An error, such as a short record, stops the read
	 * and puts every field back to its value before the read.
	 */
	final void read(DataInputStream datainputstream)
	{
		// The snapshot builds a whole CarState2, 11 Vector3 objects and five arrays, on every
		// call.
		CarState2 previous = new CarState2();
		previous.copyFrom(this);
		try
		{
			// Fields are assigned as each value arrives, so a failure partway leaves new and old
			// values mixed until the catch below runs.
			posX = datainputstream.readFloat();
			posY = datainputstream.readFloat();
			posZ = datainputstream.readFloat();
			flags = datainputstream.readInt();
			position.values[0] = datainputstream.readFloat();
			position.values[1] = datainputstream.readFloat();
			position.values[2] = datainputstream.readFloat();
			force.values[0] = datainputstream.readFloat();
			force.values[1] = datainputstream.readFloat();
			force.values[2] = datainputstream.readFloat();
			rotation.values[0] = datainputstream.readFloat();
			rotation.values[1] = datainputstream.readFloat();
			rotation.values[2] = datainputstream.readFloat();
			for(int i = 0; i < 4; i++)
			{
				wheelPositions[i].values[0] = datainputstream.readFloat();
				wheelPositions[i].values[1] = datainputstream.readFloat();
				wheelPositions[i].values[2] = datainputstream.readFloat();
				wheelVelocities[i].values[0] = datainputstream.readFloat();
				wheelVelocities[i].values[1] = datainputstream.readFloat();
				wheelVelocities[i].values[2] = datainputstream.readFloat();
				wheelRotations[i] = datainputstream.readFloat();
				wheelSpeeds[i] = datainputstream.readFloat();
				wheelLoads[i] = datainputstream.readFloat();
			}

		}
		catch(java.lang.Exception exception)
		{
			// The exception is not passed on, so the caller cannot tell a failed read from a
			// successful one.
			copyFrom(previous);
		}
	}

	/**
	 * Copies element by element into this object's own vectors rather than taking other's
	 * references.
	 */
	final void copyFrom(CarState2 other)
	{
		// other must have all its wheel slots filled, as the constructor does; copying an object
		// onto itself leaves it unchanged because each element is assigned its own value.
		posX = other.posX;
		posY = other.posY;
		posZ = other.posZ;
		flags = other.flags;
		position.values[0] = other.position.values[0];
		position.values[1] = other.position.values[1];
		position.values[2] = other.position.values[2];
		force.values[0] = other.force.values[0];
		force.values[1] = other.force.values[1];
		force.values[2] = other.force.values[2];
		rotation.values[0] = other.rotation.values[0];
		rotation.values[1] = other.rotation.values[1];
		rotation.values[2] = other.rotation.values[2];
		for(int i = 0; i < 4; i++)
		{
			wheelPositions[i].values[0] = other.wheelPositions[i].values[0];
			wheelPositions[i].values[1] = other.wheelPositions[i].values[1];
			wheelPositions[i].values[2] = other.wheelPositions[i].values[2];
			wheelVelocities[i].values[0] = other.wheelVelocities[i].values[0];
			wheelVelocities[i].values[1] = other.wheelVelocities[i].values[1];
			wheelVelocities[i].values[2] = other.wheelVelocities[i].values[2];
			wheelRotations[i] = other.wheelRotations[i];
			wheelSpeeds[i] = other.wheelSpeeds[i];
			wheelLoads[i] = other.wheelLoads[i];
		}

	}
}
