package com.telveza.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.telveza.framework.AppSettings;
import com.telveza.framework.R;

/**
 * The sound effects (a SoundPool loaded once by LoadSounds) and the one music playing (a looping
 * MediaPlayer). Effects: 0 = click, 1 = countdown beep.
 */
public class SoundPlayer
{
	private static final int[] SOUND_RESOURCES = { R.raw.click, R.raw.beep };

	private static SoundPool mSoundPool = null;
	private static int[] mSoundIds = new int[SOUND_RESOURCES.length];
	private static MediaPlayer mMusic = null;
	private static boolean mMusicPaused = false;

	// called once by the activity
	public static void LoadSounds(Context context)
	{
		if (mSoundPool != null)
			return;
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		for (int i = 0; i < SOUND_RESOURCES.length; i++)
			mSoundIds[i] = mSoundPool.load(context, SOUND_RESOURCES[i], 1);
	}

	public static void PlaySound(int id)
	{
		if (AppSettings.PlaySound && mSoundPool != null)
			mSoundPool.play(mSoundIds[id], 1.f, 1.f, 1, 0, 1.f);
	}

	// stops the music playing and loops this one
	public static void PlayMusic(Context context, int resId)
	{
		StopMusic();
		mMusic = MediaPlayer.create(context, resId);
		if (mMusic == null)
			return;
		mMusic.setLooping(true);
		mMusic.start();
	}

	public static void StopMusic()
	{
		if (mMusic != null)
		{
			mMusic.stop();
			mMusic.release();
			mMusic = null;
		}
		mMusicPaused = false;
	}

	public static void PauseMusic()
	{
		if (mMusic != null && mMusic.isPlaying())
		{
			mMusic.pause();
			mMusicPaused = true;
		}
	}

	// only what PauseMusic paused, and not once Music was turned off meanwhile
	public static void ResumeMusic()
	{
		if (mMusicPaused && AppSettings.PlayMusic)
		{
			mMusic.start();
			mMusicPaused = false;
		}
	}

	public static void PauseAllSound()
	{
		if (mSoundPool != null)
			mSoundPool.autoPause();
	}

	public static void ResumeAllSound()
	{
		if (mSoundPool != null)
			mSoundPool.autoResume();
	}
}
