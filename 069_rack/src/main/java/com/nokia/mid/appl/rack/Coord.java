package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Coord {
	// each ordinate is kept as a non-negative magnitude plus a sign
	public int y;		// magnitude in Y direction
	public int signy;	// sign of Y
	public int x;		// magnitude in X direction
	public int signx;	// sign of X

	public Coord()
	{
	}
	
	/**
	 * Y comes first. Both signs start positive unless the value is negative.
	 */
	public Coord(int y2, int x2) {
		SetY(y2, 1);
		SetX(x2, 1);
	}

	protected void DeltaX(int delta)
	{
		SetX(x + delta, signx);
	}

	protected void DeltaY(int delta)
	{
		SetY(y + delta, signy);
	}

	/**
	 * Example: SetX(-3, 1) stores x 3 and signx -1. So DeltaX can carry a position through zero
	 * onto the other sign.
	 */
	protected void SetX(int _x, int _signx)
	{
		// a negative magnitude flips the sign instead
		x = _x;
		signx = _signx;
		if (x < 0)
		{
			x = -x;
			signx = -signx;
		}
	}

	protected void SetY(int _y, int _signy)
	{
		// a negative magnitude flips the sign instead
		y = _y;
		signy = _signy;
		if (y < 0)
		{
			y = -y;
			signy = -signy;
		}
	}

	protected void Zero()
	{
		y = signy = 0;
		x = signx = 0;
	}
	
	protected void Copy(Coord other)
	{
		y = other.y;
		signy = other.signy;
		x = other.x;
		signx = other.signx;
	}

	public void writeState(DataOutputStream out) throws IOException {
		out.writeInt(y);
		out.writeInt(signy);
		out.writeInt(x);
		out.writeInt(signx);
	}

	public void readState(DataInputStream in) throws IOException {
		y = in.readInt();
		signy = in.readInt();
		x = in.readInt();
		signx = in.readInt();
	}
}
