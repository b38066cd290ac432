package com.telveza.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL11;

/**
 * One GL texture: a drawable (mTextureRawResourcesId), or an image uploaded by its owner after
 * CreateTexture (LabelMaker's atlas).
 * mTextureId stays 0 until loaded; loading again (after a context loss) takes a new id.
 */
public class Texture
{
	public int mTextureRawResourcesId;
	public int mTextureId = 0;

	public Texture(int rawResourcesId)
	{
		mTextureRawResourcesId = rawResourcesId;
	}

	public void LoadTexture(Context context, GL11 gl)
	{
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), mTextureRawResourcesId);
		if (bitmap == null)
			throw new RuntimeException("Cannot decode the texture resource " + mTextureRawResourcesId);
		CreateTexture(gl);
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}

	// a new texture name, bound, with its filters; the image comes after
	public void CreateTexture(GL11 gl)
	{
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		mTextureId = ids[0];
		gl.glBindTexture(GL11.GL_TEXTURE_2D, mTextureId);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
		gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
		// wrap stays GL_REPEAT (the default): track texture coordinates run past 1
	}

	public void ReleaseTexture(GL11 gl)
	{
		if (mTextureId != 0)
		{
			gl.glDeleteTextures(1, new int[] { mTextureId }, 0);
			mTextureId = 0;
		}
	}

	public void BindTexture(GL11 gl)
	{
		gl.glBindTexture(GL11.GL_TEXTURE_2D, mTextureId);
	}
}
