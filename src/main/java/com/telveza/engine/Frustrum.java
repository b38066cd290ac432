package com.telveza.engine;

import com.telveza.utils.BoundingBox;
import com.telveza.utils.math.Matrix44f;

import javax.microedition.khronos.opengles.GL11;

/**
 * The six planes of what the camera sees, taken from a Projection*ModelView matrix; a point p is
 * inside a plane when a*x + b*y + c*z + d >= 0.
 */
public class Frustrum
{
	public float[][] mPlanes = new float[6][4];

	// The planes in world space (left, right, bottom, top, near, far) from the column-major matrix
	public void calculateFrustrum(GL11 gl, Matrix44f projModelView)
	{
		float[] m = projModelView.mat;
		for( int p = 0; p < 6; p++ )
		{
			// plane = row 3 + or - row (p / 2); element (row r, column c) is m[c*4 + r]
			int row = p / 2;
			float sign = (p % 2 == 0) ? 1.0f : -1.0f;
			for( int c = 0; c < 4; c++ )
			{
				mPlanes[p][c] = m[c * 4 + 3] + sign * m[c * 4 + row];
			}
		}
	}

	/**
	 * False when the box lies wholly outside one plane; true when it may be seen. A box near a
	 * corner of the frustrum may be kept though outside.
	 */
	public boolean isBoxInFrustrum(BoundingBox box)
	{
		for( int p = 0; p < 6; p++ )
		{
			float[] pl = mPlanes[p];
			// the corner of the box furthest along the plane's normal
			float x = pl[0] > 0 ? box.maxX : box.minX;
			float y = pl[1] > 0 ? box.maxY : box.minY;
			float z = pl[2] > 0 ? box.maxZ : box.minZ;
			if( pl[0] * x + pl[1] * y + pl[2] * z + pl[3] < 0 )
			{
				return false;
			}
		}
		return true;
	}
}
