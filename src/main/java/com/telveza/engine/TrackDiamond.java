package com.telveza.engine;

/**
 * A diamond lying on the track, kept in the quad it lies on.
 */
public class TrackDiamond
{
	public TrackQuadArea	mQuadArea = null;
	public int				mType;

	public TrackDiamond(MainMenu aMainMenu, Game aGame, TrackPosition aPos, int type)
	{
		mType = type;
	}
}
