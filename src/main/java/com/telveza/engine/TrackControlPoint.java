package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

/**
 * One control point of the track's Bézier portions, with the values blended along the curve.
 */
public class TrackControlPoint
{
	public Vec3f m_controlPoint;
	public float m_trackHeight;					// thickness of the track under its surface
	public float m_trackOrientationCoeff;		// roll of the track around its tangent, in radians
	public float m_trackSpeed;
	public float m_trackTransversalLengthCoeff;	// half width of the track

	public TrackControlPoint(float x, float y, float z, float halfWidth, float orientation, float height, float speed)
	{
		m_controlPoint = new Vec3f(x, y, z);
		m_trackTransversalLengthCoeff = halfWidth;
		m_trackOrientationCoeff = orientation;
		m_trackHeight = height;
		m_trackSpeed = speed;
	}
}
