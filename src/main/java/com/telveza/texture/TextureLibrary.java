/*
 * Holds every GL texture of the game as a field, each Texture object built when the library is
 * constructed. Other registers all of them except the title and the background in mOthers.
 * LoadTexturesPreMenu uploads only the title; LoadAllOthersTextures uploads mOthers in declaration
 * order, then the background. The background is one Texture whose resource id
 * ReloadBackgroudTextures swaps to a world's drawable before loading it again; it does not free
 * the earlier GL name itself, which ReleaseBackgroundTextures does.
 */
package com.telveza.texture;

import android.content.Context;

import com.telveza.engine.MainMenu;
import com.telveza.framework.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

/**
 * Every texture of the game. The objects exist from construction (the menus take them while they
 * are built); the GL textures are made by LoadTexturesPreMenu (the splash) and LoadAllOthersTextures
 * (the rest, with the current world's background).
 */
public class TextureLibrary
{
	// loaded by LoadAllOthersTextures
	private ArrayList<Texture> mOthers = new ArrayList<Texture>();

	// splash (loaded first)
	public Texture mMenuButton_Title = new Texture(R.drawable.title);

	// menus
	public Texture mMenuButton_Start = Other(R.drawable.button_start);
	/**
	 * Field initializers run top to bottom, so mOthers, declared above, already exists when these
	 * Other calls add to it.
	 */
	public Texture mMenuButton_Settings = Other(R.drawable.button_settings);
	public Texture mMenuButton_About = Other(R.drawable.button_about);
	public Texture mMenuButton_Quit = Other(R.drawable.button_quit);
	public Texture mMenuButton_More = Other(R.drawable.button_more);
	public Texture mMenuButton_Back = Other(R.drawable.button_back);
	public Texture mMenuButton_Resume = Other(R.drawable.button_resume);
	public Texture mMenuButton_Retry = Other(R.drawable.button_retry);
	public Texture mMenuButton_Help = Other(R.drawable.button_help);
	public Texture mTextPlay = Other(R.drawable.text_play);
	public Texture mMenuButton_Arrow = Other(R.drawable.arrow_back);
	public Texture mMenuButton_ArrowLeft = Other(R.drawable.arrow_left);
	public Texture mMenuButton_ArrowRight = Other(R.drawable.arrow_right);
	public Texture mMenuButton_Border = Other(R.drawable.border);
	public Texture mMenuButton_LevelLocker = Other(R.drawable.level_locker);
	public Texture mMenuButton_LevelUnavailable = Other(R.drawable.level_unavailable);
	/**
	 * Each array element also goes through Other, so arrays load together with the single fields.
	 */
	public Texture[] mMenuButton_WorldIcon = { Other(R.drawable.world1), Other(R.drawable.world2),
			Other(R.drawable.world3), Other(R.drawable.world4) };
	public Texture mDiamond1 = Other(R.drawable.diamond1);
	public Texture mAdFullVersion = Other(R.drawable.ad_fullversion);
	public Texture mAdAsteroidWars = Other(R.drawable.ad_othergame);
	public Texture mCircle = Other(R.drawable.circle);
	public Texture mCircle2 = Other(R.drawable.circle2);
	public Texture mYellowStar = Other(R.drawable.star_yellow);
	public Texture mYellowStarEmpty = Other(R.drawable.star_empty);
	public Texture mFadeTop = Other(R.drawable.fade_top);
	public Texture mFadeBottom = Other(R.drawable.fade_bottom);
	public Texture mIcon_TiltDevice = Other(R.drawable.icon_tilt);
	public Texture mIcon_Life = Other(R.drawable.icon_life);

	// race
	public Texture mParticle1 = Other(R.drawable.particle1);
	public Texture mBanners = Other(R.drawable.banners);
	public Texture mCylinderTexture = Other(R.drawable.cylinder);
	public Texture mTrackChecker = Other(R.drawable.track_checker);
	public Texture[] mTrackTextures = { Other(R.drawable.track1), Other(R.drawable.track2),
			Other(R.drawable.track3), Other(R.drawable.track4), Other(R.drawable.track5) };
	public Texture mEntityTexture = Other(R.drawable.entity);
	public Texture[] mEntityOpponentTexture = { Other(R.drawable.opponent1), Other(R.drawable.opponent2),
			Other(R.drawable.opponent3), Other(R.drawable.opponent4), Other(R.drawable.opponent5) };

	// the sky of the world shown (SkyBox), one drawable a world
	private static final int[] BACKGROUNDS = { R.drawable.background1, R.drawable.background2,
			R.drawable.background3, R.drawable.background4 };
	/**
	 * Built directly rather than through Other, so it stays out of mOthers; LoadAllOthersTextures
	 * loads it last, with BACKGROUNDS[0] until a reload changes the id.
	 */
	public Texture mBackgroundTexture = new Texture(BACKGROUNDS[0]);
	/**
	 * Index into BACKGROUNDS of the drawable last set by ReloadBackgroudTextures; 0 matches the
	 * initial resource.
	 */
	private int mIdCurrentBackgroundLoaded = 0;

	// the textures need nothing of the menu: each load is handed the context
	public TextureLibrary(MainMenu menu)
	{
	}

	/**
	 * Wraps a drawable in a Texture and appends it to mOthers; nothing reaches GL until
	 * LoadAllOthersTextures.
	 */
	private Texture Other(int resId)
	{
		Texture t = new Texture(resId);
		mOthers.add(t);
		return t;
	}

	public void LoadTexturesPreMenu(Context context, GL11 gl)
	{
		mMenuButton_Title.LoadTexture(context, gl);
	}

	public void LoadAllOthersTextures(Context context, GL11 gl)
	{
		for (Texture t : mOthers)
			t.LoadTexture(context, gl);
		mBackgroundTexture.LoadTexture(context, gl);
	}

	public void ReleaseBackgroundTextures(Context context, GL11 gl)
	{
		// Frees the GL name and sets mTextureId to 0 but keeps the resource id, so a later
		// LoadTexture would load the same world again.
		mBackgroundTexture.ReleaseTexture(gl);
	}

	public void ReloadBackgroudTextures(Context context, GL11 gl, int worldId)
	{
		// worldId indexes BACKGROUNDS directly, so only 0 to 3 are valid; any other value throws
		// before the texture or the recorded id changes.
		mBackgroundTexture.mTextureRawResourcesId = BACKGROUNDS[worldId];
		mBackgroundTexture.LoadTexture(context, gl);
		// Set only after LoadTexture returns: a drawable that fails to decode throws first and
		// leaves the recorded id on the earlier world.
		mIdCurrentBackgroundLoaded = worldId;
	}

	public int GetIdCurrentBackgroundLoaded()
	{
		return mIdCurrentBackgroundLoaded;
	}
}
