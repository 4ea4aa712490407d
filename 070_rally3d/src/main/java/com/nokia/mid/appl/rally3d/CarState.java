/*
 * Plain data holder for one car: two Vec4 fields plus scalar fields, with no methods.
 */
package com.nokia.mid.appl.rally3d;

final class CarState {
   Vec4 position = new Vec4();
   Vec4 velocity = new Vec4();
   short sizeX;
   short sizeY;
   float rotX;
   float rotY;
   float rotZ;
   float speed;
   short color;
   short timer;
   short lap;
   short checkpoint;
   short damage;
   float mass;
}
