package com.telveza.engine;

import com.telveza.utils.math.Vec2f;
import com.telveza.utils.math.Vec3f;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL11;

/**
 * Vertex, texture coordinate, normal and index arrays in client memory, and their copies in GL
 * buffer objects (ids 0 until GenerateHardwareBuffers). Indices are unsigned shorts, held in a
 * CharBuffer.
 */
public class VertexBuffer
{
	public FloatBuffer	mFloatVertexBuffer = null;
	public FloatBuffer	mFloatTexCoordBuffer = null;
	public FloatBuffer	mFloatNormalBuffer = null;
	public CharBuffer	mIndexBuffer = null;
	public int			mIndexCount = 0;

	public int mVertBufferId = 0;
	public int mTextureCoordBufferId = 0;
	public int mNormalBufferId = 0;
	public int mIndexBufferId = 0;

	/**
	 * Allocates the arrays: three floats a vertex, two a texture coordinate and three a normal
	 * when asked. Every caller passes 0 as the last argument, which has no use here.
	 */
	public void AllocateVertexBuffer(int countVertex, int countIndex, boolean texCoords, boolean normals, int unused)
	{
		mFloatVertexBuffer = AllocateFloats(countVertex * 3);
		mFloatTexCoordBuffer = texCoords ? AllocateFloats(countVertex * 2) : null;
		mFloatNormalBuffer = normals ? AllocateFloats(countVertex * 3) : null;
		mIndexBuffer = ByteBuffer.allocateDirect(countIndex * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
		mIndexCount = countIndex;
	}

	private static FloatBuffer AllocateFloats(int count)
	{
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void SetVertexBufferData(int n, Vec3f v)
	{
		mFloatVertexBuffer.put(n * 3, v.X);
		mFloatVertexBuffer.put(n * 3 + 1, v.Y);
		mFloatVertexBuffer.put(n * 3 + 2, v.Z);
	}

	public void SetNormalBufferData(int n, Vec3f v)
	{
		mFloatNormalBuffer.put(n * 3, v.X);
		mFloatNormalBuffer.put(n * 3 + 1, v.Y);
		mFloatNormalBuffer.put(n * 3 + 2, v.Z);
	}

	public void SetTexCoordBufferData(int n, float u, float v)
	{
		mFloatTexCoordBuffer.put(n * 2, u);
		mFloatTexCoordBuffer.put(n * 2 + 1, v);
	}

	public void SetTexCoordBufferData(int n, Vec2f uv)
	{
		SetTexCoordBufferData(n, uv.X, uv.Y);
	}

	// Copies the arrays into new buffer objects
	public void GenerateHardwareBuffers(GL11 gl)
	{
		int[] ids = new int[4];
		gl.glGenBuffers(4, ids, 0);
		mVertBufferId = ids[0];
		mTextureCoordBufferId = ids[1];
		mNormalBufferId = ids[2];
		mIndexBufferId = ids[3];

		Upload(gl, GL11.GL_ARRAY_BUFFER, mVertBufferId, mFloatVertexBuffer, 4);
		Upload(gl, GL11.GL_ARRAY_BUFFER, mTextureCoordBufferId, mFloatTexCoordBuffer, 4);
		Upload(gl, GL11.GL_ARRAY_BUFFER, mNormalBufferId, mFloatNormalBuffer, 4);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		Upload(gl, GL11.GL_ELEMENT_ARRAY_BUFFER, mIndexBufferId, mIndexBuffer, 2);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	// An array not allocated leaves its buffer object empty
	private static void Upload(GL11 gl, int target, int id, java.nio.Buffer data, int bytesPerElement)
	{
		gl.glBindBuffer(target, id);
		if( data != null )
		{
			data.position(0);
			gl.glBufferData(target, data.capacity() * bytesPerElement, data, GL11.GL_STATIC_DRAW);
		}
	}

	public void ReleaseHardwareBuffers(GL11 gl)
	{
		int[] ids = { mVertBufferId, mTextureCoordBufferId, mNormalBufferId, mIndexBufferId };
		gl.glDeleteBuffers(4, ids, 0);
	}

	// Forgets the ids, for a GL context that is gone with its buffers
	public void InvalidateHardwareBuffers()
	{
		mVertBufferId = 0;
		mTextureCoordBufferId = 0;
		mNormalBufferId = 0;
		mIndexBufferId = 0;
	}
}
