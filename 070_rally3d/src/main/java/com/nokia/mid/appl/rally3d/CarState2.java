/*
 * Holds one car's motion state and moves it to and from a data stream as a fixed sequence of
 * values. The state is speed, steering, throttle, gear, position, velocity, rotation and, for each
 * of four wheels, a position, a velocity and three scalars. writeTo, readFrom and copyFrom walk
 * the fields in the same order, and readFrom relies on copyFrom for a snapshot it can roll back
 * to. Only components 0–2 of each Vec4 are written, read or copied. The record is 4 + 9 + 4 × 9 =
 * 49 four-byte values (196 bytes), and gear is its only int.
 */
package com.nokia.mid.appl.rally3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;

final class CarState2
{
    float speed;
    float steering;
    float throttle;
    int gear;
    Vec4 position;
    Vec4 velocity;
    Vec4 rotation;
    Vec4[] wheelPos;
    Vec4[] wheelVel;
    float[] wheelSpring;
    float[] wheelDamp;
    float[] wheelLoad;

    /**
     * Allocates every Vec4 and array up front, with four entries for the wheels, because copyFrom
     * and readFrom write into the existing objects rather than replacing them.
     */
    CarState2() {
        this.position = new Vec4();
        this.velocity = new Vec4();
        this.rotation = new Vec4();
        this.speed = 0.0f;
        this.steering = 0.0f;
        this.throttle = 0.0f;
        this.gear = 0;
        this.wheelPos = new Vec4[4];
        this.wheelVel = new Vec4[4];
        this.wheelSpring = new float[4];
        this.wheelDamp = new float[4];
        this.wheelLoad = new float[4];
        for (int i = 0; i < 4; ++i) {
            this.wheelPos[i] = new Vec4();
            this.wheelVel[i] = new Vec4();
            this.wheelSpring[i] = 0.0f;
            this.wheelDamp[i] = 0.0f;
            this.wheelLoad[i] = 0.0f;
        }
    }

    /**
     * Writes in exactly the order readFrom reads, so reordering either side shifts every later
     * value, including whatever the caller writes after this record. Each local alias names the
     * same stream, so the writes simply follow one another.
     */
    final void writeTo(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeFloat(this.speed);
            final DataOutputStream dataOutputStream2;
            (dataOutputStream2 = dataOutputStream).writeFloat(this.steering);
            final DataOutputStream dataOutputStream3;
            (dataOutputStream3 = dataOutputStream).writeFloat(this.throttle);
            final DataOutputStream dataOutputStream4;
            (dataOutputStream4 = dataOutputStream).writeInt(this.gear);
            final DataOutputStream dataOutputStream5;
            (dataOutputStream5 = dataOutputStream).writeFloat(this.position.values[0]);
            final DataOutputStream dataOutputStream6;
            (dataOutputStream6 = dataOutputStream).writeFloat(this.position.values[1]);
            final DataOutputStream dataOutputStream7;
            (dataOutputStream7 = dataOutputStream).writeFloat(this.position.values[2]);
            final DataOutputStream dataOutputStream8;
            (dataOutputStream8 = dataOutputStream).writeFloat(this.velocity.values[0]);
            final DataOutputStream dataOutputStream9;
            (dataOutputStream9 = dataOutputStream).writeFloat(this.velocity.values[1]);
            final DataOutputStream dataOutputStream10;
            (dataOutputStream10 = dataOutputStream).writeFloat(this.velocity.values[2]);
            final DataOutputStream dataOutputStream11;
            (dataOutputStream11 = dataOutputStream).writeFloat(this.rotation.values[0]);
            final DataOutputStream dataOutputStream12;
            (dataOutputStream12 = dataOutputStream).writeFloat(this.rotation.values[1]);
            final DataOutputStream dataOutputStream13;
            (dataOutputStream13 = dataOutputStream).writeFloat(this.rotation.values[2]);
            // Each wheel adds nine floats, 36 in all.
            for (int i = 0; i < 4; ++i) {
                final DataOutputStream dataOutputStream14;
                (dataOutputStream14 = dataOutputStream).writeFloat(this.wheelPos[i].values[0]);
                final DataOutputStream dataOutputStream15;
                (dataOutputStream15 = dataOutputStream).writeFloat(this.wheelPos[i].values[1]);
                final DataOutputStream dataOutputStream16;
                (dataOutputStream16 = dataOutputStream).writeFloat(this.wheelPos[i].values[2]);
                final DataOutputStream dataOutputStream17;
                (dataOutputStream17 = dataOutputStream).writeFloat(this.wheelVel[i].values[0]);
                final DataOutputStream dataOutputStream18;
                (dataOutputStream18 = dataOutputStream).writeFloat(this.wheelVel[i].values[1]);
                final DataOutputStream dataOutputStream19;
                (dataOutputStream19 = dataOutputStream).writeFloat(this.wheelVel[i].values[2]);
                final DataOutputStream dataOutputStream20;
                (dataOutputStream20 = dataOutputStream).writeFloat(this.wheelSpring[i]);
                final DataOutputStream dataOutputStream21;
                (dataOutputStream21 = dataOutputStream).writeFloat(this.wheelDamp[i]);
                final DataOutputStream dataOutputStream22;
                (dataOutputStream22 = dataOutputStream).writeFloat(this.wheelLoad[i]);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * On a read error, every field is put back to its value before the read, with no error passed
     * to the caller.
     */
    final void readFrom(final DataInputStream dataInputStream) {
        // The snapshot is a fresh CarState2 on each call, filled value by value through copyFrom,
        // so the reads that follow cannot alter it.
        final CarState2 previous = new CarState2();
        previous.copyFrom(this);
        try {
            this.speed = dataInputStream.readFloat();
            this.steering = dataInputStream.readFloat();
            this.throttle = dataInputStream.readFloat();
            this.gear = dataInputStream.readInt();
            this.position.values[0] = dataInputStream.readFloat();
            this.position.values[1] = dataInputStream.readFloat();
            this.position.values[2] = dataInputStream.readFloat();
            this.velocity.values[0] = dataInputStream.readFloat();
            this.velocity.values[1] = dataInputStream.readFloat();
            this.velocity.values[2] = dataInputStream.readFloat();
            this.rotation.values[0] = dataInputStream.readFloat();
            this.rotation.values[1] = dataInputStream.readFloat();
            this.rotation.values[2] = dataInputStream.readFloat();
            for (int i = 0; i < 4; ++i) {
                this.wheelPos[i].values[0] = dataInputStream.readFloat();
                this.wheelPos[i].values[1] = dataInputStream.readFloat();
                this.wheelPos[i].values[2] = dataInputStream.readFloat();
                this.wheelVel[i].values[0] = dataInputStream.readFloat();
                this.wheelVel[i].values[1] = dataInputStream.readFloat();
                this.wheelVel[i].values[2] = dataInputStream.readFloat();
                this.wheelSpring[i] = dataInputStream.readFloat();
                this.wheelDamp[i] = dataInputStream.readFloat();
                this.wheelLoad[i] = dataInputStream.readFloat();
            }
        }
        catch (Exception ex) {
            // Rollback restores the fields but not the stream: bytes consumed before the failure
            // stay consumed.
            this.copyFrom(previous);
        }
    }

    /**
     * Copies value by value into this object's own Vec4s and arrays, so afterwards the two objects
     * share no mutable state and either can change without affecting the other.
     */
    final void copyFrom(final CarState2 carState2) {
        this.speed = carState2.speed;
        this.steering = carState2.steering;
        this.throttle = carState2.throttle;
        this.gear = carState2.gear;
        this.position.values[0] = carState2.position.values[0];
        this.position.values[1] = carState2.position.values[1];
        this.position.values[2] = carState2.position.values[2];
        this.velocity.values[0] = carState2.velocity.values[0];
        this.velocity.values[1] = carState2.velocity.values[1];
        this.velocity.values[2] = carState2.velocity.values[2];
        this.rotation.values[0] = carState2.rotation.values[0];
        this.rotation.values[1] = carState2.rotation.values[1];
        this.rotation.values[2] = carState2.rotation.values[2];
        for (int i = 0; i < 4; ++i) {
            this.wheelPos[i].values[0] = carState2.wheelPos[i].values[0];
            this.wheelPos[i].values[1] = carState2.wheelPos[i].values[1];
            this.wheelPos[i].values[2] = carState2.wheelPos[i].values[2];
            this.wheelVel[i].values[0] = carState2.wheelVel[i].values[0];
            this.wheelVel[i].values[1] = carState2.wheelVel[i].values[1];
            this.wheelVel[i].values[2] = carState2.wheelVel[i].values[2];
            this.wheelSpring[i] = carState2.wheelSpring[i];
            this.wheelDamp[i] = carState2.wheelDamp[i];
            this.wheelLoad[i] = carState2.wheelLoad[i];
        }
    }
}
