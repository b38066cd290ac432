package com.telveza.utils;

import com.telveza.utils.math.Vec3f;

/**
 * An axis-aligned box, grown point by point with updateMinMax.
 */
public class BoundingBox
{
	public float minX, maxX, minY, maxY, minZ, maxZ;

	public void setMinMaxXYZ(float aMinX, float aMaxX, float aMinY, float aMaxY, float aMinZ, float aMaxZ)
	{
		minX = aMinX;	maxX = aMaxX;
		minY = aMinY;	maxY = aMaxY;
		minZ = aMinZ;	maxZ = aMaxZ;
	}

	// Grows the box so that it holds the point
	public void updateMinMax(Vec3f p)
	{
		if( p.X < minX ) minX = p.X;
		if( p.X > maxX ) maxX = p.X;
		if( p.Y < minY ) minY = p.Y;
		if( p.Y > maxY ) maxY = p.Y;
		if( p.Z < minZ ) minZ = p.Z;
		if( p.Z > maxZ ) maxZ = p.Z;
	}
}
