package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

import javax.microedition.khronos.opengles.GL11;

/**
 * A cube around the camera with the current world's background on its six faces. Drawn with a
 * rotation-only modelview, so it turns with the camera but never comes nearer.
 */
public class SkyBox
{
	private static final float HALF_SIZE = 10.0f;	// well between the cameras' near and far planes
	// Each face: outward axis, then its U and V axes with U x V = -axis, so that the face is
	// counter-clockwise seen from inside
	private static final float[][] FACES = {
		{ 1, 0, 0,	0, 0, 1,	0, 1, 0 },
		{ -1, 0, 0,	0, 0, -1,	0, 1, 0 },
		{ 0, 0, 1,	-1, 0, 0,	0, 1, 0 },
		{ 0, 0, -1,	1, 0, 0,	0, 1, 0 },
		{ 0, 1, 0,	1, 0, 0,	0, 0, 1 },
		{ 0, -1, 0,	1, 0, 0,	0, 0, -1 } };

	private MainMenu mainMenu;
	private VertexBuffer mVertexBuffer = new VertexBuffer();

	public SkyBox(MainMenu menu)
	{
		mainMenu = menu;
		mVertexBuffer.AllocateVertexBuffer(24, 36, true, false, 0);
		Vec3f p = new Vec3f();
		for( int f = 0; f < 6; f++ )
		{
			float[] a = FACES[f];
			for( int k = 0; k < 4; k++ )
			{
				// corners (-1,-1), (1,-1), (1,1), (-1,1) in U, V
				float u = (k == 1 || k == 2) ? 1.0f : -1.0f;
				float v = (k >= 2) ? 1.0f : -1.0f;
				p.set(a[0] + u * a[3] + v * a[6], a[1] + u * a[4] + v * a[7], a[2] + u * a[5] + v * a[8]);
				p.scale(HALF_SIZE);
				mVertexBuffer.SetVertexBufferData(f * 4 + k, p);
				// the image's top row (t = 0) at the top of the face
				mVertexBuffer.SetTexCoordBufferData(f * 4 + k, (u + 1.0f) * 0.5f, (1.0f - v) * 0.5f);
			}
			int[] quad = { 0, 1, 2, 0, 2, 3 };
			for( int k = 0; k < 6; k++ )
			{
				mVertexBuffer.mIndexBuffer.put(f * 6 + k, (char)(f * 4 + quad[k]));
			}
		}
	}

	public void GenerateHardwareBuffers(GL11 gl)
	{
		mVertexBuffer.GenerateHardwareBuffers(gl);
	}

	// Unlit, and without writing depth so that everything drawn afterwards lies in front
	public void Render(GL11 gl)
	{
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glDepthMask(false);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		mainMenu.mTexturesLibrary.mBackgroundTexture.BindTexture(gl);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mVertBufferId);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBuffer.mTextureCoordBufferId);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mVertexBuffer.mIndexBufferId);
		gl.glDrawElements(GL11.GL_TRIANGLES, mVertexBuffer.mIndexCount, GL11.GL_UNSIGNED_SHORT, 0);

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glDepthMask(true);
	}
}
