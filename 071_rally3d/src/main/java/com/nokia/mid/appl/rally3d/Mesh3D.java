/*
 * Reads a packed little-endian mesh resource into M3G objects and draws it. load parses a header,
 * vertex positions, texture coordinates, optional normals and a triangle index list in that fixed
 * order, narrowing fixed-point values into shorts and bytes that the vertex buffer scales back. It
 * then builds an opaque appearance with depth testing on. setTexture, setDepthEnabled and render
 * act only on objects that load creates, so load must run first.
 */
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

final class Mesh3D
{

	private VertexBuffer vertexBuffer;
	private TriangleStripArray strips;
	private Appearance appearance;
	/**
	 * Kept so setDepthEnabled can change depth settings after load has attached this mode to the
	 * appearance.
	 */
	private CompositingMode compositing;
	private VertexArray positions;
	private VertexArray texCoords;

	Mesh3D()
	{
	}

	final void load(String resourceName)
	{
		try
		{
			InputStream stream;
			// skip the 16-byte header
			(stream = getClass().getResourceAsStream(resourceName)).read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			stream.read();
			// values are little-endian
			int flags = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
			// The vertex count is a 16-bit little-endian value, 0 to 65535, and the two bytes
			// after it are skipped.
			int vertexCount = stream.read() + (stream.read() << 8);
			stream.read();
			stream.read();
			short positionData[] = new short[vertexCount * 3];
			byte texCoordData[] = new byte[vertexCount * 2];
			byte normalData[] = new byte[vertexCount * 3];
			for(int i = 0; i < vertexCount; i++)
			{
				// Positions are 32-bit values shifted right by 4 to fit a short, with sign kept,
				// and the vertex buffer scales them by 0.001: a raw 4656 becomes 291 and then
				// 0.291.
				int x = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
				int y = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
				int z = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
				positionData[i * 3] = (short)(x >> 4);
				positionData[i * 3 + 1] = (short)(y >> 4);
				positionData[i * 3 + 2] = (short)(z >> 4);
			}

			for(int i = 0; i < vertexCount; i++)
			{
				// Each coordinate is read as 16 unsigned bits, so it is never negative; shifting
				// by 3 and capping at 127 keeps it inside a signed byte.
				int rawU = stream.read() + (stream.read() << 8);
				int rawV = stream.read() + (stream.read() << 8);
				int u = rawU >> 3;
				int v = rawV >> 3;
				if(u > 127)
					u = 127;
				if(v > 127)
					v = 127;
				// With the 1/128 scale set below, a raw 512 becomes 64 and then 0.5, and the cap
				// gives at most 127/128.
				texCoordData[i * 2] = (byte)u;
				texCoordData[i * 2 + 1] = (byte)v;
			}

			// Normals are present only when flags is non-zero and must be read then, so that the
			// index block that follows starts at the right offset.
			if(flags != 0)
			{
				for(int i = 0; i < vertexCount; i++)
				{
					int nx = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
					int ny = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
					int nz = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8);
					normalData[i * 3] = (byte)(nx >> 7);
					normalData[i * 3 + 1] = (byte)(ny >> 7);
					normalData[i * 3 + 2] = (byte)(nz >> 7);
				}

			}
			int indexCount;
			// The index count is a 32-bit value, and each index after it is 16 bits.
			int indices[] = new int[indexCount = stream.read() + (stream.read() << 8) + (stream.read() << 8 << 8) + (stream.read() << 8 << 8 << 8)];
			int stripLengths[] = new int[indexCount / 3];
			for(int i = 0; i < indexCount; i++)
			{
				indices[i] = stream.read() + (stream.read() << 8);
			}

			// Every strip has length 3, so each group of three indices is drawn as its own
			// triangle; 12 indices give 4 strips.
			for(int i = 0; i < indexCount / 3; i++)
				stripLengths[i] = 3;

			vertexBuffer = new VertexBuffer();
			// Three components of two bytes each, matching the short array.
			positions = new VertexArray(positionData.length / 3, 3, 2);
			positions.set(0, positionData.length / 3, positionData);
			vertexBuffer.setPositions(positions, 0.001F, null);
			// Two components of one byte each, matching the byte array.
			texCoords = new VertexArray(texCoordData.length / 2, 2, 1);
			texCoords.set(0, texCoordData.length / 2, texCoordData);
			vertexBuffer.setTexCoords(0, texCoords, 0.0078125F, null);
			strips = new TriangleStripArray(indices, stripLengths);
			appearance = new Appearance();
			compositing = new CompositingMode();
			// REPLACE blending with alpha writes off draws the mesh opaque, and the next call
			// starts with depth testing and writing enabled.
			compositing.setAlphaWriteEnable(false);
			compositing.setBlending(CompositingMode.REPLACE);
			setDepthEnabled(true);
			appearance.setCompositingMode(compositing);
			stream.close();
		}
		catch(IOException ioexception) { }
	}

	/**
	 * Uses texture unit 0, the unit the texture coordinates were bound to in load.
	 */
	final void setTexture(Texture2D texture2d)
	{
		appearance.setTexture(0, texture2d);
	}

	final void setDepthEnabled(boolean enabled)
	{
		compositing.setDepthTestEnable(enabled);
		compositing.setDepthWriteEnable(enabled);
	}

	/**
	 * Draws with the caller's transform; the mesh keeps no transform of its own.
	 */
	final void render(Graphics3D graphics3d, Transform transform)
	{
		graphics3d.render(vertexBuffer, strips, appearance, transform);
	}
}
