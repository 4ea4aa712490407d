/*
 * Holds one shot's state as plain fields behind getters and setters: x and y as ints, shot and
 * rotation as bytes, with no logic of its own.
 */
package com.nokia.mid.appl.staq;

public class Shot
{
	public byte getRotation() {
		return m_rotation;
	}
	public byte getShot() {
		return m_shot;
	}
	public int getX() {
		return m_x;
	}
	public int getY() {
		return m_y;
	}
	public void setRotation( byte mRotation ) {
		m_rotation = mRotation;
	}
	public void setShot( byte mShot ) {
		m_shot = mShot;
	}
	public void setX( int mX ) {
		m_x = mX;
	}
	public void setY( int mY ) {
		m_y = mY;
	}


	private int m_x = 10000;
	private int m_y = 0;
	private byte m_shot = 0;
	private byte m_rotation = 0;
}
