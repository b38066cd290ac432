package com.telveza.engine;

import com.telveza.texture.Texture;
import com.telveza.utils.math.Vec3f;
import com.telveza.utils.math.Vec4f;

import javax.microedition.khronos.opengles.GL11;

/**
 * A particle: a textured square that always faces the camera. Game moves and fades it; it is
 * removed when its alpha drops below 0.
 */
public class Billboard
{
	private static final float SIZE = 0.5f;		// side of the square, in world units
	private static VertexBuffer mQuad = null;	// the square, as a triangle strip

	public boolean actif = false;
	public Vec3f mPosition = new Vec3f();
	public Vec3f mVelocity = new Vec3f();
	public Vec3f mAcceleration = new Vec3f();
	public Vec4f mColor = new Vec4f();
	public float mAlphaDecrementSpeed;
	public Texture mTexture;

	// The vectors are copied, so the caller may reuse them
	public void Set(Vec3f position, Texture texture, Vec4f color, Vec3f velocity, Vec3f acceleration, float alphaDecrementSpeed)
	{
		mPosition.set(position);
		mTexture = texture;
		mColor.set(color.X, color.Y, color.Z, color.W);
		mVelocity.set(velocity);
		mAcceleration.set(acceleration);
		mAlphaDecrementSpeed = alphaDecrementSpeed;
	}

	public static void GenerateHardwareBuffers(GL11 gl)
	{
		if( mQuad == null )
		{
			mQuad = new VertexBuffer();
			mQuad.AllocateVertexBuffer(4, 4, true, false, 0);
			Vec3f p = new Vec3f();
			for( int k = 0; k < 4; k++ )
			{
				// (-,-), (+,-), (-,+), (+,+): counter-clockwise towards +Z
				float u = k % 2;
				float v = k / 2;
				p.set((u - 0.5f) * SIZE, (v - 0.5f) * SIZE, 0.0f);
				mQuad.SetVertexBufferData(k, p);
				mQuad.SetTexCoordBufferData(k, u, 1.0f - v);
				mQuad.mIndexBuffer.put(k, (char)k);
			}
		}
		mQuad.GenerateHardwareBuffers(gl);
	}

	public static void ReleaseHardwareBuffers(GL11 gl)
	{
		mQuad.ReleaseHardwareBuffers(gl);
		mQuad.InvalidateHardwareBuffers();
	}

	/**
	 * Draws the active billboards, blended and unlit, without writing depth. The modelview must
	 * be the game camera's; the camera's own rotation turns each square back to face it.
	 */
	public static void DrawListBillboards(Game game, Billboard[] billboards, GL11 gl)
	{
		float[] cameraRotation = game.mCamera.mOrientedPoint.mMatrixRotation.mat;
		gl.glDisable(GL11.GL_LIGHTING);
		gl.glEnable(GL11.GL_BLEND);
		gl.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
		gl.glDepthMask(false);

		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mQuad.mVertBufferId);
		gl.glVertexPointer(3, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, mQuad.mTextureCoordBufferId);
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mQuad.mIndexBufferId);

		for( Billboard b : billboards )
		{
			if( b.actif )
			{
				b.mTexture.BindTexture(gl);
				gl.glColor4f(b.mColor.X, b.mColor.Y, b.mColor.Z, b.mColor.W);
				gl.glPushMatrix();
				gl.glTranslatef(b.mPosition.X, b.mPosition.Y, b.mPosition.Z);
				gl.glMultMatrixf(cameraRotation, 0);
				gl.glDrawElements(GL11.GL_TRIANGLE_STRIP, mQuad.mIndexCount, GL11.GL_UNSIGNED_SHORT, 0);
				gl.glPopMatrix();
			}
		}

		gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		gl.glDisableClientState(GL11.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glDepthMask(true);
		gl.glDisable(GL11.GL_BLEND);
		gl.glEnable(GL11.GL_LIGHTING);
	}
}
