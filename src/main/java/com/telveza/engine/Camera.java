package com.telveza.engine;

import com.telveza.utils.math.Matrix44f;
import com.telveza.utils.math.OrientedPoint3D;

import javax.microedition.khronos.opengles.GL11;

/**
 * A perspective camera: its place and orientation, and its projection matrix (column-major, as
 * gluPerspective makes it), set for the screen by SetScreenResolution.
 */
public class Camera
{
	public OrientedPoint3D mOrientedPoint = new OrientedPoint3D();
	public Matrix44f matProjection = new Matrix44f();
	private float mFovDegrees, mNear, mFar;

	// fovDegrees is the vertical field of view
	public Camera(float fovDegrees, float near, float far)
	{
		mFovDegrees = fovDegrees;
		mNear = near;
		mFar = far;
	}

	// Sets the viewport and loads the projection for a w x h screen, leaving GL in MODELVIEW
	public void SetScreenResolution(GL11 gl, int w, int h)
	{
		float f = 1.0f / (float)Math.tan(Math.toRadians(mFovDegrees) * 0.5);
		float[] m = matProjection.mat;
		matProjection.makeIdentity();
		m[0] = f * h / w;
		m[5] = f;
		m[10] = (mFar + mNear) / (mNear - mFar);
		m[11] = -1.0f;
		m[14] = 2.0f * mFar * mNear / (mNear - mFar);
		m[15] = 0.0f;

		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL11.GL_PROJECTION);
		gl.glLoadMatrixf(m, 0);
		gl.glMatrixMode(GL11.GL_MODELVIEW);
	}
}
