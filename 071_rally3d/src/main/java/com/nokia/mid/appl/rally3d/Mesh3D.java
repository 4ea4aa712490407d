package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A triangle mesh read from a little-endian binary resource. load must succeed before setTexture,
 * setDepthEnabled or render, which use the objects it builds.
 */
final class Mesh3D
{

	private VertexBuffer vertexBuffer;
	private TriangleStripArray strips;
	private Appearance appearance;
	private CompositingMode compositing;
	private VertexArray positions;
	private VertexArray texCoords;

	Mesh3D()
	{
	}

	final void load(String s)
	{
		// An IOException is swallowed and leaves the fields that follow it unset.
		try
		{
			Class class1 = getClass();
			InputStream datainputstream;
			// skip the 16-byte header
			(datainputstream = class1.getResourceAsStream(s)).read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			datainputstream.read();
			// values are little-endian
			int i = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
			int k = datainputstream.read() + (datainputstream.read() << 8);
			datainputstream.read();
			datainputstream.read();
			short aword0[] = new short[k * 3];
			byte abyte0[] = new byte[k * 2];
			byte abyte2[] = new byte[k * 3];
			for(int k7 = 0; k7 < k; k7++)
			{
				int l = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
				int i1 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
				int j2 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
				// Shifted right by 4, then scaled by 0.001 in setPositions: raw 16000 becomes
				// 1000, i.e. 1.0.
				aword0[k7 * 3] = (short)(l >> 4);
				aword0[k7 * 3 + 1] = (short)(i1 >> 4);
				aword0[k7 * 3 + 2] = (short)(j2 >> 4);
			}

			for(int l7 = 0; l7 < k; l7++)
			{
				int j = datainputstream.read() + (datainputstream.read() << 8);
				int j1 = datainputstream.read() + (datainputstream.read() << 8);
				// Shifted right by 3 and clamped to 127 so the value fits a signed byte, then
				// scaled by 1/128. Raw 1024 gives 128, clamped to 127, about 0.992.
				int k2 = j >> 3;
				int k3 = j1 >> 3;
				if(k2 > 127)
					k2 = 127;
				if(k3 > 127)
					k3 = 127;
				abyte0[l7 * 2] = (byte)k2;
				abyte0[l7 * 2 + 1] = (byte)k3;
			}

			if(i != 0)
			{
				// Consumed so that the index block which follows starts at the right offset.
				for(int i8 = 0; i8 < k; i8++)
				{
					int k1 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
					int l1 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
					int i2 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8);
					int l2 = k1 >> 7;
					int l3 = l1 >> 7;
					int i4 = i2 >> 7;
					abyte2[i8 * 3] = (byte)l2;
					abyte2[i8 * 3 + 1] = (byte)l3;
					abyte2[i8 * 3 + 2] = (byte)i4;
				}

			}
			int i5;
			int ai[] = new int[i5 = datainputstream.read() + (datainputstream.read() << 8) + (datainputstream.read() << 8 << 8) + (datainputstream.read() << 8 << 8 << 8)];
			int ai1[] = new int[i5 / 3];
			for(int j5 = 0; j5 < i5; j5++)
			{
				int i3 = datainputstream.read() + (datainputstream.read() << 8);
				ai[j5] = i3;
			}

			// Every strip is 3 indices long, so each triangle stands alone.
			for(int k5 = 0; k5 < i5 / 3; k5++)
				ai1[k5] = 3;

			vertexBuffer = new VertexBuffer();
			positions = new VertexArray(aword0.length / 3, 3, 2);
			positions.set(0, aword0.length / 3, aword0);
			vertexBuffer.setPositions(positions, 0.001F, null);
			texCoords = new VertexArray(abyte0.length / 2, 2, 1);
			texCoords.set(0, abyte0.length / 2, abyte0);
			vertexBuffer.setTexCoords(0, texCoords, 0.0078125F, null);
			strips = new TriangleStripArray(ai, ai1);
			appearance = new Appearance();
			compositing = new CompositingMode();
			compositing.setAlphaWriteEnable(false);
			compositing.setBlending(CompositingMode.REPLACE);
			// Depth test and depth write start enabled.
			setDepthEnabled(true);
			appearance.setCompositingMode(compositing);
			datainputstream.close();
		}
		catch(IOException ioexception) { }
	}

	final void setTexture(Texture2D texture2d)
	{
		appearance.setTexture(0, texture2d);
	}

	final void setDepthEnabled(boolean flag)
	{
		compositing.setDepthTestEnable(flag);
		compositing.setDepthWriteEnable(flag);
	}

	final void render(Graphics3D graphics3d, Transform transform)
	{
		graphics3d.render(vertexBuffer, strips, appearance, transform);
	}
}
