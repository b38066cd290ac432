package com.telveza.sound;

/**
 * A soundtrack of the races: its raw resource and what the race shows of it.
 */
public class SoundTrackInfo
{
	public int ID;
	public String SoundTrackName;
	public String SoundTrackArtist;

	public SoundTrackInfo(int resId, String name, String artist)
	{
		ID = resId;
		SoundTrackName = name;
		SoundTrackArtist = artist;
	}
}
