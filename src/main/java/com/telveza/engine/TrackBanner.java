package com.telveza.engine;

import com.telveza.texture.Texture;

/**
 * An advertising banner hung between two cylinders; TrackPortion.AddBanner fills its quad.
 */
public class TrackBanner
{
	public Texture 		mTexture;
	public VertexBuffer mVertexBuffer = null;

	public TrackBanner(Texture aTexture)
	{
		mTexture = aTexture;
	}
}
