/*
 * Plain per-car record of position, motion, controls, orientation, damage and race progress, with
 * no behaviour of its own.
 */
package com.nokia.mid.appl.rally3d;

final class CarState
{
    Vector3 position = new Vector3();
    Vector3 velocity = new Vector3();
    short throttle;
    short brake;
    float speed;
    float heading;
    float pitch;
    float roll;
    short damage;
    short lap;
    short checkpoint;
    short rank;
    short gear;
    float mass;
}
