package com.telveza.engine;

/**
 * An element a level puts on its track. Type 0 is a cylinder standing on a portion, at a curve
 * coeff and a transversal place (world units from the middle, positive to the left).
 */
public class TrackElementDescription
{
	public int type;
	public int trackPortionId;
	public float cylinder_trackCoeff;
	public float cylinder_transversalCoeff;
	public float cylinder_radius;
	public float cylinder_height;
	public int cylinder_textureId;				// cell of the 2x2 cylinder texture

	public TrackElementDescription(int aType, int portionId, float trackCoeff, float transversalCoeff, float radius, float height, int textureId)
	{
		type = aType;
		trackPortionId = portionId;
		cylinder_trackCoeff = trackCoeff;
		cylinder_transversalCoeff = transversalCoeff;
		cylinder_radius = radius;
		cylinder_height = height;
		cylinder_textureId = textureId;
	}
}
