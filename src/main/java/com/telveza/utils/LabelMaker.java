package com.telveza.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;

import com.telveza.engine.VertexBuffer;
import com.telveza.texture.Texture;
import com.telveza.utils.math.Vec3f;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * Labels drawn with a Paint into one texture (an atlas), row after row from the top left.
 * Use: initialize, beginAdding, add..., endAdding; then getLabel(id). Each label is a unit quad
 * of four vertices in mVertexBuffer (x, y from 0 to 1, y down as in the GUI's ortho view) framing
 * its cell of mTexture; its four indices start at vertexBufferOffset, a triangle strip.
 */
public class LabelMaker
{
	public static class Label
	{
		public float width;				// in pixels of the paint's text size
		public float height;			// ascent + descent of the paint
		public int vertexBufferOffset;	// first of its four indices
		private float u0, v0, u1, v1;	// its cell in the texture
	}

	public Texture mTexture = new Texture(0);
	public VertexBuffer mVertexBuffer = null;

	private static final int PADDING = 1;	// free pixels around each cell, so filtering does not bleed
	private static final Vec3f[] CORNERS = { new Vec3f(0, 0, 0), new Vec3f(1, 0, 0), new Vec3f(0, 1, 0), new Vec3f(1, 1, 0) };

	private boolean mFullColor;
	private int mStrikeWidth, mStrikeHeight;
	private ArrayList<Label> mLabels = new ArrayList<Label>();
	private Bitmap mBitmap = null;
	private Canvas mCanvas = null;
	private int mU, mV, mLineHeight;	// where the next cell goes, and the height of the current row

	public LabelMaker(boolean fullColor, int strikeWidth, int strikeHeight)
	{
		mFullColor = fullColor;
		mStrikeWidth = strikeWidth;
		mStrikeHeight = strikeHeight;
	}

	public void initialize(GL11 gl)
	{
		mTexture.CreateTexture(gl);
	}

	public void shutdown(GL11 gl)
	{
		mTexture.ReleaseTexture(gl);
		if (mVertexBuffer != null)
		{
			mVertexBuffer.ReleaseHardwareBuffers(gl);
			mVertexBuffer.InvalidateHardwareBuffers();
			mVertexBuffer = null;
		}
	}

	public void beginAdding(GL11 gl)
	{
		mBitmap = Bitmap.createBitmap(mStrikeWidth, mStrikeHeight, mFullColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
		mBitmap.eraseColor(0);
		mCanvas = new Canvas(mBitmap);
		mLabels.clear();
		mU = 0;
		mV = 0;
		mLineHeight = 0;
	}

	// draws the text in the next free cell and returns the label's id
	public int add(GL11 gl, String text, Paint paint)
	{
		float ascent = (float)Math.ceil(-paint.ascent());
		float descent = (float)Math.ceil(paint.descent());
		float width = paint.measureText(text);
		int cellWidth = (int)Math.ceil(width) + 2 * PADDING;
		int cellHeight = (int)(ascent + descent) + 2 * PADDING;

		// next row when this one is full
		if (mU + cellWidth > mStrikeWidth)
		{
			mU = 0;
			mV += mLineHeight;
			mLineHeight = 0;
		}
		if (cellWidth > mStrikeWidth || mV + cellHeight > mStrikeHeight)
			throw new IllegalArgumentException("No room left in the label texture for \"" + text + "\"");

		float x = mU + PADDING, y = mV + PADDING;
		mCanvas.drawText(text, x, y + ascent, paint);

		Label label = new Label();
		label.width = width;
		label.height = ascent + descent;
		label.vertexBufferOffset = mLabels.size() * 4;
		label.u0 = x / mStrikeWidth;
		label.v0 = y / mStrikeHeight;
		label.u1 = (x + width) / mStrikeWidth;
		label.v1 = (y + label.height) / mStrikeHeight;
		mLabels.add(label);

		mU += cellWidth;
		mLineHeight = Math.max(mLineHeight, cellHeight);
		return mLabels.size() - 1;
	}

	// uploads the atlas and builds the labels' quads
	public void endAdding(GL11 gl)
	{
		mTexture.BindTexture(gl);
		GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, mBitmap, 0);
		mBitmap.recycle();
		mBitmap = null;
		mCanvas = null;

		int count = mLabels.size();
		mVertexBuffer = new VertexBuffer();
		mVertexBuffer.AllocateVertexBuffer(count * 4, count * 4, true, false, 0);
		for (int i = 0; i < count; i++)
		{
			Label label = mLabels.get(i);
			int first = label.vertexBufferOffset;
			for (int c = 0; c < 4; c++)
			{
				mVertexBuffer.SetVertexBufferData(first + c, CORNERS[c]);
				mVertexBuffer.SetTexCoordBufferData(first + c, (c & 1) == 0 ? label.u0 : label.u1, c < 2 ? label.v0 : label.v1);
				mVertexBuffer.mIndexBuffer.put(first + c, (char)(first + c));
			}
		}
		mVertexBuffer.GenerateHardwareBuffers(gl);
	}

	public Label getLabel(int id)
	{
		return mLabels.get(id);
	}
}
