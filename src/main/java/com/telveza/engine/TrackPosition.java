package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

/**
 * A point of a track portion: the curve's frame at m_curveCoeff (filled by
 * TrackPortion.GetCurveData) and m_position, m_transversalPositionFactor world units from the
 * curve along the transversal (positive to the left).
 */
public class TrackPosition
{
	public float	m_curveCoeff = 0;
	public Vec3f	m_curvePosition = new Vec3f();
	public Vec3f	m_curveTang = new Vec3f();
	public Vec3f	m_curveNormal = new Vec3f();
	public Vec3f	m_curveTransversal = new Vec3f();
	public float	m_trackTransversalLength = 0;		// half width of the track here
	public float	m_height = 0;
	public float	m_trackSpeed = 0;
	public float	m_transversalPositionFactor = 0;
	public Vec3f	m_position = new Vec3f();

	public void SetPositionOnTrack(TrackPortion aTrackPortion, float aCoeff, float aTransversal)
	{
		m_curveCoeff = aCoeff;
		aTrackPortion.GetCurveData(aCoeff, this);
		SetTransversalCoeff(aTransversal);
	}

	public void Set(TrackPosition aPos)
	{
		m_curveCoeff = aPos.m_curveCoeff;
		m_curvePosition.set(aPos.m_curvePosition);
		m_curveTang.set(aPos.m_curveTang);
		m_curveNormal.set(aPos.m_curveNormal);
		m_curveTransversal.set(aPos.m_curveTransversal);
		m_trackTransversalLength = aPos.m_trackTransversalLength;
		m_height = aPos.m_height;
		m_trackSpeed = aPos.m_trackSpeed;
		m_transversalPositionFactor = aPos.m_transversalPositionFactor;
		m_position.set(aPos.m_position);
	}

	public void SetTransversalCoeff(float aTransversal)
	{
		m_transversalPositionFactor = aTransversal;
		m_position.setV0PlusScaledV1(m_curvePosition, aTransversal, m_curveTransversal);
	}

	// The transversal of a world point: its offset from the curve along the transversal
	public void SetTransversalCoeff(float x, float y, float z)
	{
		SetTransversalCoeff( (x - m_curvePosition.X) * m_curveTransversal.X +
							 (y - m_curvePosition.Y) * m_curveTransversal.Y +
							 (z - m_curvePosition.Z) * m_curveTransversal.Z );
	}
}
