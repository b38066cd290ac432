package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

import javax.microedition.khronos.opengles.GL11;

/**
 * A unit sphere centred on the origin (latitude/longitude grid, poles on Y), shared by every ball
 * and the menu's icons, drawn from buffer objects.
 */
public class Sphere
{
	private static final int COUNT_STACKS = 16;
	private static final int COUNT_SLICES = 24;
	private static VertexBuffer mVertexBuffer = null;

	// Builds the mesh the first time, then copies it into new buffer objects
	public static void GenerateHardwareBuffers(GL11 gl)
	{
		if( mVertexBuffer == null )
		{
			BuildMesh();
		}
		mVertexBuffer.GenerateHardwareBuffers(gl);
	}

	private static void BuildMesh()
	{
		int ringSize = COUNT_SLICES + 1;
		mVertexBuffer = new VertexBuffer();
		mVertexBuffer.AllocateVertexBuffer((COUNT_STACKS + 1) * ringSize, COUNT_STACKS * COUNT_SLICES * 6, true, true, 0);
		Vec3f p = new Vec3f();
		for( int i = 0; i <= COUNT_STACKS; i++ )
		{
			// from the top pole (i = 0) down to the bottom one
			double phi = Math.PI * i / COUNT_STACKS;
			for( int j = 0; j <= COUNT_SLICES; j++ )
			{
				double theta = 2.0 * Math.PI * j / COUNT_SLICES;
				p.set((float)(Math.sin(phi) * Math.sin(theta)), (float)Math.cos(phi), (float)(Math.sin(phi) * Math.cos(theta)));
				int n = i * ringSize + j;
				mVertexBuffer.SetVertexBufferData(n, p);
				mVertexBuffer.SetNormalBufferData(n, p);
				mVertexBuffer.SetTexCoordBufferData(n, (float)j / COUNT_SLICES, (float)i / COUNT_STACKS);
			}
		}
		// Counter-clockwise seen from outside: lower left, lower right, upper right, then lower
		// left, upper right, upper left
		int k = 0;
		for( int i = 0; i < COUNT_STACKS; i++ )
		{
			for( int j = 0; j < COUNT_SLICES; j++ )
			{
				char upLeft = (char)(i * ringSize + j);
				char lowLeft = (char)(upLeft + ringSize);
				mVertexBuffer.mIndexBuffer.put(k++, lowLeft);
				mVertexBuffer.mIndexBuffer.put(k++, (char)(lowLeft + 1));
				mVertexBuffer.mIndexBuffer.put(k++, (char)(upLeft + 1));
				mVertexBuffer.mIndexBuffer.put(k++, lowLeft);
				mVertexBuffer.mIndexBuffer.put(k++, (char)(upLeft + 1));
				mVertexBuffer.mIndexBuffer.put(k++, upLeft);
			}
		}
	}

	// Draws the sphere with the current matrix and texture; textured sends its texture coordinates
	public static void Render(GL11 gl, boolean textured)
	{
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mVertBufferId);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mNormalBufferId);
		gl.glNormalPointer(GL11.GL_FLOAT, 0, 0);
		if( textured )
		{
			gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mTextureCoordBufferId);
			gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		}
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mVertexBuffer.mIndexBufferId);
		gl.glDrawElements(GL11.GL_TRIANGLES, mVertexBuffer.mIndexCount, GL11.GL_UNSIGNED_SHORT, 0);

		// Unbind so later client-side array draws do not read offsets into these buffers
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
	}
}
