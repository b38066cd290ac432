package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

import java.util.ArrayList;

/**
 * One quad of a portion's surface: A, B at its start (left, right), C, D at its end, with the
 * cylinders and diamonds standing on it.
 */
public class TrackQuadArea
{
	public Vec3f A = new Vec3f();
	public Vec3f B = new Vec3f();
	public Vec3f C = new Vec3f();
	public Vec3f D = new Vec3f();
	public int				m_id;
	public TrackPortion		trackPortion;
	public TrackPosition	trackPositionStart;
	public TrackPosition	trackPositionEnd;
	public TrackQuadArea	m_previousQuadArea;
	public TrackQuadArea	m_nextQuadArea;
	public float			m_quadCurvePositionDistance;
	public float			m_quadCurveCoeffDiff;
	public float			m_angleToNextQuadArea;		// how much the track turns over this quad, in radians
	public float			minTexCoordY;
	public float			maxTexCoordY;
	public ArrayList<TrackCylinder> mListTrackCylinder = new ArrayList<TrackCylinder>();
	public ArrayList<TrackDiamond> mListTrackDiamond = new ArrayList<TrackDiamond>();

	public void SetQuadArea(Vec3f aA, Vec3f aB, Vec3f aC, Vec3f aD)
	{
		A.set(aA);
		B.set(aB);
		C.set(aC);
		D.set(aD);
	}

	// The angle between the tangents at both ends: the next quad starts with this one's end
	public void CalculateAngleToNextQuadArea()
	{
		float cos = trackPositionStart.m_curveTang.dot(trackPositionEnd.m_curveTang);
		m_angleToNextQuadArea = (float)Math.acos(cos > 1.0f ? 1.0f : cos);
	}

	public void AddTrackCylinder(TrackCylinder aCylinder)
	{
		mListTrackCylinder.add(aCylinder);
	}

	public void RemoveTrackCylinder(TrackCylinder aCylinder)
	{
		mListTrackCylinder.remove(aCylinder);
	}

	public void AddTrackDiamond(TrackDiamond aDiamond)
	{
		mListTrackDiamond.add(aDiamond);
	}

	public void RemoveTrackDiamond(TrackDiamond aDiamond)
	{
		mListTrackDiamond.remove(aDiamond);
	}
}
