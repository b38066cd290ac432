package com.telveza.gui;

public class GuiQuadMatrix
{
	public float[] mModelviewMatrix = new float[16]; // mModelviewMatrix[0] = Width, mModelviewMatrix[5] = Height, mModelviewMatrix[12] = X, mModelviewMatrix[13] = Y

	public GuiQuadMatrix()
	{
		ReInit();
	}

	/**
	 * Resets to identity, so the quad is unit size at the origin until a SetPosition call.
	 */
	public void ReInit()
	{
		for ( int i = 0; i < 16; i ++ )
			mModelviewMatrix[i] = 0.f;

		mModelviewMatrix[0] = 1.f; // mModelviewMatrix[0] = Width
		mModelviewMatrix[5] = 1.f; // mModelviewMatrix[5] = Height
		mModelviewMatrix[10] = 1.f;
		mModelviewMatrix[15] = 1.f;
	}

	/**
	 * Writes only indices 0, 5, 12 and 13; the others keep their ReInit values.
	 */
	public void SetPosition ( float x, float y, float w, float h )
	{
		mModelviewMatrix[0] = w; // mModelviewMatrix[0] = Width
		mModelviewMatrix[5] = h; // mModelviewMatrix[5] = Height
		mModelviewMatrix[12] = x; // mModelviewMatrix[12] = X
		mModelviewMatrix[13] = y; // mModelviewMatrix[13] = Y
	}

	/**
	 * Scales about the centre: width 100 at scale 1.2 becomes 120, and X moves left by 10 so the
	 * centre stays put.
	 */
	public void SetPosition ( GuiQuadPosition quadPosition, float scaleRatio )
	{
		float w = quadPosition.Width, h = quadPosition.Height; // The width and height of the quad subelement without the additionnal scale

		float scaledW = w * scaleRatio, scaledH = h * scaleRatio; // Scale width & height

		mModelviewMatrix[0] = scaledW;
		mModelviewMatrix[5] = scaledH;

		mModelviewMatrix[12] = quadPosition.X - ( scaledW - w ) * 0.5f; // Resulting element is a bit more on the left & top, hence the "-"
		mModelviewMatrix[13] = quadPosition.Y - ( scaledH - h ) * 0.5f;
	}

	public void SetPosition ( GuiQuadPosition quadPosition )
	{
		mModelviewMatrix[0] = quadPosition.Width; // mModelviewMatrix[0] = Width
		mModelviewMatrix[5] = quadPosition.Height; // mModelviewMatrix[5] = Height
		mModelviewMatrix[12] = quadPosition.X; // mModelviewMatrix[12] = X
		mModelviewMatrix[13] = quadPosition.Y; // mModelviewMatrix[13] = Y
	}

	public float GetWidth()
	{
		return mModelviewMatrix[0];
	}

	public float GetHeight()
	{
		return mModelviewMatrix[5];
	}

	public float GetX()
	{
		return mModelviewMatrix[12];
	}

	public float GetY()
	{
		return mModelviewMatrix[13];
	}
};
