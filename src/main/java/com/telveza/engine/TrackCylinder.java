package com.telveza.engine;

import com.telveza.utils.math.Matrix44f;

/**
 * A cylinder standing on the track. mMatrixPosition takes the unit cylinder along Y to the track
 * frame at its position: X the transversal, Y the normal, Z their cross product.
 */
public class TrackCylinder
{
	public TrackPosition	mTrackPosition = new TrackPosition();
	public float			mCylinderRadius;
	public float			mCylinderHeight;
	public int				mTextureId;
	public Matrix44f		mMatrixPosition = new Matrix44f();

	public TrackCylinder(MainMenu aMainMenu, Game aGame, TrackPosition aPos, float radius, float height, int textureId)
	{
		// The position is copied: callers reuse theirs
		mTrackPosition.Set(aPos);
		mCylinderRadius = radius;
		mCylinderHeight = height;
		mTextureId = textureId;

		float[] m = mMatrixPosition.mat;
		TrackPosition p = mTrackPosition;
		m[0] = p.m_curveTransversal.X;	m[1] = p.m_curveTransversal.Y;	m[2] = p.m_curveTransversal.Z;
		m[4] = p.m_curveNormal.X;		m[5] = p.m_curveNormal.Y;		m[6] = p.m_curveNormal.Z;
		m[8] = m[1] * m[6] - m[2] * m[5];
		m[9] = m[2] * m[4] - m[0] * m[6];
		m[10] = m[0] * m[5] - m[1] * m[4];
		m[12] = p.m_position.X;			m[13] = p.m_position.Y;			m[14] = p.m_position.Z;
	}
}
