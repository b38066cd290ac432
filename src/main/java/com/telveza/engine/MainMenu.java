/*
 * Runs the menus around the game and hands frames to a running Game. The constructor builds every
 * screen as a tree of GuiContainer and GuiButton objects. Touches and keys only queue GuiEvent
 * objects, which UpdateScene later drains to switch screens, toggle settings, select worlds and
 * levels, or start and quit a game. DrawFrame draws the splash screen, the menu over the rotating
 * skybox, or the game with the current overlay. Settings, world unlocks and level scores are read
 * from and written to the activity's SharedPreferences and shown in button labels.
 * onSurfaceCreated loads the textures, so it must run before drawing, and onSurfaceChanged lays
 * out every container.
 */
package com.telveza.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.telveza.utils.math.Common;
import com.telveza.utils.math.Matrix44f;
import com.telveza.utils.math.Vec4f;
import com.telveza.dialog.DialogCredits;
import com.telveza.dialog.DialogSlider;
import com.telveza.framework.AppSettings;
import com.telveza.framework.R;
import com.telveza.framework.SkyBallActivity;
import com.telveza.gui.GUI;
import com.telveza.gui.GuiButton;
import com.telveza.gui.GuiButtonComplements;
import com.telveza.gui.GuiContainer;
import com.telveza.gui.GuiElement;
import com.telveza.gui.GuiEvent;
import com.telveza.levels.LevelInformation;
import com.telveza.levels.WorldInformation;
import com.telveza.sound.SoundPlayer;
import com.telveza.sound.SoundTrackInfo;
import com.telveza.texture.TextureLibrary;
import com.telveza.utils.LabelAscii;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.ne.elvavio.sdk.Elvavio;

/**
 * Holds one GuiContainer per screen and shows one at a time through containerToDisplay and
 * idMainMenuScreen, which are meant to change together. The renderer calls onSurfaceCreated,
 * onSurfaceChanged, UpdateScene and DrawFrame, while the activity forwards onTouchEvent,
 * onKeyDown, OnPause and OnResumeActivity. The Game, the texture library and the GUI all receive
 * this instance, so its public fields are shared state.
 */
public class MainMenu 
{
	/**
	 * idMainMenuScreen tells onKeyDown, DrawFrame and the menu animation which screen is showing.
	 * The two resolution fields stay unset until onSurfaceChanged, and LaunchNewGame and
	 * SetOrthoMode read them.
	 */
	public int idMainMenuScreen = MAIN_MENU_SCREEN_TITLE, screenResolutionW, screenResolutionH;
	/**
	 * Screen ids. GoToMenu handles only TITLE, SELECT_WORLD, SELECT_LEVEL_FROM_WORLD and
	 * GAME_MENU_INGAME and ignores the others. The settings and about screens are set by
	 * DisplaySettings and DisplayAbout, and GAME_MENU_GAME_OVER is set only by DrawFrame when the
	 * game reports a game over.
	 */
	public static final int MAIN_MENU_SCREEN_TITLE = 0,
							MAIN_MENU_SCREEN_SETTINGS = 1,
							GAME_MENU_INGAME = 2,
							GAME_MENU_GAME_OVER = 3,
							MAIN_MENU_SCREEN_SELECT_WORLD = 4,
							MAIN_MENU_SCREEN_ABOUT = 5,
							MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD = 6,
							GAME_MENU_INGAME_SETTINGS = 7;
	/**
	 * Event ids carried by the GuiEvent attached to a clickable button and dispatched by the
	 * switch in UpdateScene. The event's Num field adds a detail where needed: the world or level
	 * index, the sound toggle (1 for music, 2 for sound), or the tutorial direction (0 forward, 1
	 * back).
	 */
	public static final int ID_START_GAME = 0,
							ID_QUIT_APP = 1,
							ID_RETRY_GAME = 2,
							ID_QUIT_GAME_BACK_TO_MENU = 3,
							ID_RESUME_GAME = 4,
							ID_DISPLAY_MORE_GAMES = 5,
							ID_DISPLAY_SETTINGS = 6,
							ID_SETTINGS_DISPLAY = 7,
							ID_SETTINGS_MOTION_SENSITIVITY = 8,
							ID_MENU_BACK_TO_TITLE = 9,
							ID_DISPLAY_MENU_SELECT_WORLD = 10,
							ID_SELECT_WORLD = 11,
							ID_SELECT_LEVEL = 12,
							ID_ABOUT_APP = 13,
							ID_INSTRUCTIONS_NEXT = 14,
							ID_INSTRUCTIONS_CLOSE = 15,
							ID_DISPLAY_HELP = 16,
							ID_SETTINGS_INVERT_XY_AXES = 17,
							ID_MENU_BACK_FROM_SETTINGS = 18,
							ID_SETTINGS_SOUND = 19,
							ID_SETTINGS_VIBRATE = 20,
							ID_MENU_ENTER_WORLD_SELECT_LEVEL = 21,
							ID_CLICK_ON_ADVERTISEMENT = 22,
							ID_CLOSE_ADVERTISEMENT = 23,
							ID_BREAK = 100;
	
	/**
	 * Ids that only this class queues, not any button. They start above ID_BREAK so they cannot
	 * clash with the button ids.
	 */
	public static final int ID_RENDERING_SETTING_UPDATED = 101,
							ID_RELOAD_WORLD_BACKGROUND = 102;
	
	/**
	 * Number of tutorial pages. It sizes containerTutorial, and SetInstructionDisplayedPage clamps
	 * the page index to it.
	 */
	private static final int COUNT_TUTORIAL_SCREEN = 2;
	
	private GuiContainer containerToDisplay;
	/**
	 * splashScreenTiming counts seconds of splash screen. The glow alpha moves toward
	 * selectedItemsGlowAlphaToReach, and UpdateScene flips that target between 0.95 and 0.45 to
	 * make the selection pulse.
	 */
	private float splashScreenTiming = 0, selectedItemsGlowAlpha = 0.5f, selectedItemsGlowAlphaToReach = 1;
	private boolean mDisplaySplashScreen = false;
	private boolean mResourcesLoaded = false;
	/**
	 * Counts frames drawn while the splash is showing. DrawFrame starts loading the remaining
	 * resources once this passes 10.
	 */
	private int mFramesCountSplashScreen = 0; 
	private GuiButton[] buttonGameoverText = new GuiButton[2];
	private GuiButton[] buttonGameoverStars = new GuiButton[3];
	/**
	 * Cleared after the first launch, so the tutorial shows by itself only for the first game
	 * started by this instance. Later it appears only through the help button.
	 */
	private boolean displayInstructionBeforeStarting = true;
	public boolean instructionsDisplayed = false;
	/**
	 * containerSelectLevel has one level screen per world index 0 to 3, matching WorldInfo.
	 * containerTutorial has one container per tutorial page.
	 */
	private GuiContainer[] containerSelectLevel = new GuiContainer[4], containerTutorial = new GuiContainer[COUNT_TUTORIAL_SCREEN]; // select level for world 0, world 1, world 2 ...
	public int instructions_selectedPage = 0;
	/**
	 * While containerAdvertisement is not null, it is drawn over every screen, receives every
	 * touch, and a back key closes it. It holds one of the two advertisement containers built
	 * below.
	 */
	private GuiContainer containerAdvertisement = null, containerGetSkyballFullVersion = null, containerGetAsteroidWars = null;
	/**
	 * FIFO queue of pending events. onTouchEvent, onKeyDown and several setters append to it, and
	 * UpdateScene removes from the front.
	 */
	private ArrayList<GuiEvent> listReceivedEvents = new ArrayList<GuiEvent>();
	/**
	 * inTransitionToGame is set while the screen fades out before LaunchNewGame; gameOnPause is
	 * only meaningful while game is not null.
	 */
	private boolean gameOnPause = false, inTransitionToGame = false;
	
	public SkyBallActivity mainActivity;
	public Game game = null;
	public GUI mGui = null;
	/**
	 * When false, RenderGUI gets null instead of containerToDisplay, and touches skip the buttons.
	 * Pausing shows them, and resuming the game hides them.
	 */
	private boolean displayGuiButtons = true;
	public TextureLibrary mTexturesLibrary = new TextureLibrary(this);
	public SkyBox mSkybox = null;
	public static Matrix44f tmpMatrixRotation = new Matrix44f(); 
	public Camera mMenuCamera = new Camera(45.0f, 1.0f, 1500.0f);
	
	/**
	 * The constructor sets this to false, so PrintFPS does not run unless that assignment changes.
	 */
	private boolean PRINT_FPS = true;
	
	private int mFramesCount = 0;
	/**
	 * Reset to 0 by OnResumeActivity, so the next PrintFPS call takes a fresh timestamp.
	 */
	private long mFpsPreviousTime = 0;

	/**
	 * Construction order matters. mLabelAscii must exist before any SetText call, WorldInfo before
	 * the world and level buttons store themselves in it, and every settings button before
	 * LoadPreferences writes their labels. mGui must exist before GoToMenu, which sets its
	 * fadeoutFactor.
	 */
	public MainMenu(SkyBallActivity mainActivity)
	{
		PRINT_FPS = false;
		
		this.mainActivity = mainActivity;
		
		// The Paint and the character string go to LabelAscii along with the 512 by 512 size.
		// Every later SetText call on a button draws through this mLabelAscii.
		Paint pa = new Paint();
		pa.setTextSize(32);
		pa.setAntiAlias(true);
		pa.setARGB(0xff, 0xff, 0xff, 0xff);
		mLabelAscii = new LabelAscii(this,
        		"abcdefghijklmnopqrstuvwxyz ,;:!?./\\ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+*-_()%", 'X', pa, 512, 512);

		// The rest of the class indexes WorldInfo from 0 to 3 in fixed loops, so it relies on
		// InitWorlds returning at least four worlds.
		WorldInfo = WorldInformation.InitWorlds();
		
		soundTracks = new SoundTrackInfo[COUNT_SOUNDTRACKS];
		soundTracks[0] = new SoundTrackInfo(R.raw.music1, "Cellule", "Silence");
		soundTracks[1] = new SoundTrackInfo(R.raw.music2, "Efface", "Silence");
		soundTracks[2] = new SoundTrackInfo(R.raw.music4, "Trance 2.0", "Marco Example");
		
		// Copies the references so soundTracks keeps its fixed order while randomSoundTracks is
		// shuffled in place.
		randomSoundTracks = new SoundTrackInfo[COUNT_SOUNDTRACKS];
		for (int i = 0; i < COUNT_SOUNDTRACKS; i++)
		{
			randomSoundTracks[i] = soundTracks[i];
		}
		
		// Shuffle the soundtracks
		for (int i = 0; i < COUNT_SOUNDTRACKS; i++)
		{
			// Picks a position from the part not yet shuffled. For i = 1 with three tracks, the
			// random value times 2 floors to 0 or 1, and adding i gives index 1 or 2. The clamp
			// keeps the pick inside that tail before the swap.
			int idRan = (int)(Math.random() * (COUNT_SOUNDTRACKS - i));
			idRan = Common.Clamp(idRan, 0, (COUNT_SOUNDTRACKS - i) - 1) + i;
			
			SoundTrackInfo tmp = randomSoundTracks[i];
			randomSoundTracks[i] = randomSoundTracks[idRan];
			randomSoundTracks[idRan] = tmp;
		}
		
		// The title screen stacks two full-size containers over each other. The first holds the
		// centred column of title and buttons; the second, aligned right, holds only the
		// more-games button.
		containerTitle = new GuiContainer(null, null);
		containerTitle.SetContainerAvailableSpaceBorderRatio(0.00f, 0.00f, 0.0f, 0.0f);
		containerTitle.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerTitle.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		// Centred column: the title label, then start (which opens world selection), settings,
		// about and quit, top to bottom.
		GuiContainer tempContainer = new GuiContainer(containerTitle, null);
		tempContainer.SetPositionForced(0, 0, 1, 1);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTitle.AddElement(tempContainer);
		
		GuiButton button = null;
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Title;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.1f, 0.15f);
		button.SetRatioWidthHeight(2.8f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_DISPLAY_MENU_SELECT_WORLD, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Start;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.00f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_DISPLAY_SETTINGS, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Settings;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_ABOUT_APP, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_About;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_QUIT_APP, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Quit;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.03f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		GuiContainer titleMainContainer = tempContainer;
		
		// Right-aligned column whose first four entries are hidden labels sized like the first
		// four elements of the centred column. The more-games button after them therefore takes
		// the fifth slot, level with the quit button.
		tempContainer = new GuiContainer(containerTitle, null);
		tempContainer.SetPositionForced(0, 0, 1, 1);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_RIGHT, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTitle.AddElement(tempContainer);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.isDisplayed = false;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.1f, 0.15f);
		button.SetRatioWidthHeight(2.8f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.isDisplayed = false;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.isDisplayed = false;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.isDisplayed = false;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(titleMainContainer, new GuiEvent(ID_DISPLAY_MORE_GAMES, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_More;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.08f, 0.08f, 0.03f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		
		// Splash screen: only the title image, near the top. RenderSplashScreen draws it until
		// UpdateScene ends the splash.
		containerSplashScreen = new GuiContainer(null, null);
		containerSplashScreen.SetContainerAvailableSpaceBorderRatio(0.25f, 0.25f, 0.15f, 0.0f);
		containerSplashScreen.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerSplashScreen.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);
		button = new GuiButton(containerSplashScreen, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Title;
		button.SetStrength(1.0f);
		button.SetRatioWidthHeight(2.8f);
		containerSplashScreen.AddElement(button);
		
		
		
		// Full-screen advertisement overlay. A dimmed background holds a 600 by 400 image that
		// keeps its aspect ratio, and the two clickable areas are placed as fractions of that
		// image.
		containerGetSkyballFullVersion = new GuiContainer(null, null);
		containerGetSkyballFullVersion.SetContainerAvailableSpaceBorderRatio(0f, 0f, 0f, 0.0f);
		containerGetSkyballFullVersion.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerGetSkyballFullVersion.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);			
		
		GuiContainer fullVersionContainer = new GuiContainer(containerGetSkyballFullVersion, null);
		fullVersionContainer.texture = mTexturesLibrary.mDiamond1;
		fullVersionContainer.textureColor = new Vec4f(0, 0, 0, 0.2f);
		fullVersionContainer.SetPositionForced(0, 0, 1, 1);
		fullVersionContainer.SetContainerAvailableSpaceBorderRatio(0.05f, 0.05f, 0.02f, 0.02f);
		fullVersionContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		fullVersionContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);
		containerGetSkyballFullVersion.AddElement(fullVersionContainer);
		
		
		
		float w = 600.0f, h = 400.0f;
		GuiContainer fullVersionBackground = new GuiContainer(fullVersionContainer, null);		
		fullVersionBackground.texture = mTexturesLibrary.mAdFullVersion;
		fullVersionBackground.SetStrength(1.0f);
		fullVersionBackground.SetRatioWidthHeight(w / h);		
		fullVersionContainer.AddElement(fullVersionBackground);
		
		
		
		button = new GuiButton(fullVersionBackground, new GuiEvent(ID_CLICK_ON_ADVERTISEMENT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		// The buttons have no texture, so they are invisible hit areas over the image. This left
		// one starts at 35/600 ≈ 0.058 across and 290/400 = 0.725 down, and is 200/600 ≈ 0.33 wide
		// and 110/400 = 0.275 high. It fires ID_CLICK_ON_ADVERTISEMENT; the matching area on the
		// right fires ID_CLOSE_ADVERTISEMENT.
		button.SetPositionForced(35.0f / w, 290.0f / h, 200.0f / w, 110.0f / h);
		fullVersionBackground.AddElement(button);
		
		button = new GuiButton(fullVersionBackground, new GuiEvent(ID_CLOSE_ADVERTISEMENT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.SetPositionForced(330.0f / w, 290.0f / h, 200.0f / w, 110.0f / h);
		fullVersionBackground.AddElement(button);
		
		
		// Second advertisement overlay with the same layout and hit areas as the first. Only the
		// image and the application id chosen in ClickOnAdvertisement differ.
		containerGetAsteroidWars = new GuiContainer(null, null);
		containerGetAsteroidWars.SetContainerAvailableSpaceBorderRatio(0f, 0f, 0f, 0.0f);
		containerGetAsteroidWars.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerGetAsteroidWars.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);			
		
		GuiContainer asteroidWarsContainer = new GuiContainer(containerGetAsteroidWars, null);
		asteroidWarsContainer.texture = mTexturesLibrary.mDiamond1;
		asteroidWarsContainer.textureColor = new Vec4f(0, 0, 0, 0.2f);
		asteroidWarsContainer.SetPositionForced(0, 0, 1, 1);
		asteroidWarsContainer.SetContainerAvailableSpaceBorderRatio(0.05f, 0.05f, 0.02f, 0.02f);
		asteroidWarsContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		asteroidWarsContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);
		containerGetAsteroidWars.AddElement(asteroidWarsContainer);
		
		
		w = 600.0f;
		h = 400.0f;
		GuiContainer asteroidWarsBackground = new GuiContainer(asteroidWarsContainer, null);
		asteroidWarsBackground.texture = mTexturesLibrary.mAdAsteroidWars;
		asteroidWarsBackground.SetStrength(1.0f);
		asteroidWarsBackground.SetRatioWidthHeight(w / h);
		asteroidWarsContainer.AddElement(asteroidWarsBackground);
		
		button = new GuiButton(asteroidWarsBackground, new GuiEvent(ID_CLICK_ON_ADVERTISEMENT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.SetPositionForced(35.0f / w, 290.0f / h, 200.0f / w, 110.0f / h);
		asteroidWarsBackground.AddElement(button);
		
		button = new GuiButton(asteroidWarsBackground, new GuiEvent(ID_CLOSE_ADVERTISEMENT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.SetPositionForced(330.0f / w, 290.0f / h, 200.0f / w, 110.0f / h);
		asteroidWarsBackground.AddElement(button);
		
		
		
		// World selection: a horizontal row of four sphere buttons whose event Num is the world
		// index. Fade bands cover the top and bottom quarter, with a back arrow to the title over
		// the bottom band.
		containerSelectWorld = new GuiContainer(null, null);
		containerSelectWorld.SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
		containerSelectWorld.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerSelectWorld.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		tempContainer = new GuiContainer(containerSelectWorld, null);
		tempContainer.SetStrength(1.0f);
		tempContainer.SetBorderRatio(0.1f, 0.1f, 0.0f, 0.0f);
		tempContainer.SetContainerAvailableSpaceBorderRatio(0.06f, 0.06f, 0.0f, 0.00f);
		tempContainer.SetRatioWidthHeight(-1.0f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerSelectWorld.AddElement(tempContainer);
		
		for (int i = 0; i < 4; i++)
		{
			button = new GuiButton(tempContainer, new GuiEvent(ID_SELECT_WORLD, i));
			button.type = GuiButton.TYPE_CLICKABLE;
			button.texture = mTexturesLibrary.mCircle;
			// A zero alpha keeps the circle invisible until SelectWorld sets the colours of the
			// selected and unselected worlds.
			button.textureColor = new Vec4f(0, 0, 0, 0);
			button.SetDrawSphere(true, mTexturesLibrary.mMenuButton_WorldIcon[i], 0.9f);
			button.texture2ScaleFactor = 0.75f;
			button.SetStrength(1.0f);
			button.SetBorderRatio(0.02f, 0.02f, 0.05f, 0.05f);
			button.SetRatioWidthHeight(1.0f);
			tempContainer.AddElement(button);
			
			// GoToMenu, SelectWorld, UnlockWorld and the animation find each world's button
			// through this link.
			WorldInfo[i].tmpWorldButton = button;
			
			GuiButtonComplements bc;
			// Complement 0 is a star icon and complement 1 the completion text.
			// SetScorePositionForLevel rewrites the percentage through index 1, and UnlockWorld
			// hides both while the world is locked.
			bc = new GuiButtonComplements(0.2f, 0.75f, 0.2f, 0.2f);
			bc.button.texture = mTexturesLibrary.mYellowStar;
			button.AddButtonComplement(bc);
			
			bc = new GuiButtonComplements(0.45f, 0.75f, 0.5f, 0.2f);
			bc.button.SetText("0%", mLabelAscii, 1.0f);
			bc.button.SetTextColor(1, 1, 1, 1);
			bc.button.textAlignmentHorizontal = GuiContainer.HORIZONTAL_ALIGNMENT_LEFT;
			bc.button.textAlignmentVertical = GuiContainer.VERTICAL_ALIGNMENT_BOTTOM;
			button.AddButtonComplement(bc);
		}
		
		button = new GuiButton(containerSelectWorld, null);
		button.SetPositionForced(0, 0, 1, 0.25f);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mFadeTop;
		button.textureColor = new Vec4f(0, 0, 0, 1);
		containerSelectWorld.AddElement(button);
		
		button = new GuiButton(containerSelectWorld, null);
		button.SetPositionForced(0, 0.75f, 1, 0.25f);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mFadeBottom;
		button.textureColor = new Vec4f(0, 0, 0, 1);
		containerSelectWorld.AddElement(button);
		
		tempContainer = new GuiContainer(containerSelectWorld, null);
		tempContainer.SetPositionForced(0, 0.82f, 1, 0.16f);
		tempContainer.SetContainerAvailableSpaceBorderRatio(0.05f, 0, 0, 0.00f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_LEFT, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerSelectWorld.AddElement(tempContainer);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_MENU_BACK_TO_TITLE, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Arrow;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(1.4f);
		tempContainer.AddElement(button);
		
		
		// One level screen per world, built like the world screen. Each level button's event Num
		// is its index in the world, and the sphere texture cycles through five opponent textures
		// using i % 5.
		for (int j = 0; j < 4; j++)
		{
			containerSelectLevel[j] = new GuiContainer(null, null);
			containerSelectLevel[j].SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
			containerSelectLevel[j].SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
			containerSelectLevel[j].SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
			
			tempContainer = new GuiContainer(containerSelectLevel[j], null);
			tempContainer.SetStrength(1.0f);
			tempContainer.SetBorderRatio(0.1f, 0.1f, 0.0f, 0.0f);
			tempContainer.SetContainerAvailableSpaceBorderRatio(0.2f, 0.2f, 0.0f, 0.00f);
			tempContainer.SetRatioWidthHeight(-1.0f);
			tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
			tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
			containerSelectLevel[j].AddElement(tempContainer);
			
			WorldInformation curWorld = WorldInfo[j];
			int count = curWorld.GetCountLevel();
			
			for (int i = 0; i < count; i++)
			{
				LevelInformation curLevelToDisplay = curWorld.GetLevel(i);
				
				button = new GuiButton(tempContainer, new GuiEvent(ID_SELECT_LEVEL, i));
				button.type = GuiButton.TYPE_CLICKABLE;
				button.texture = mTexturesLibrary.mCircle;
				button.textureColor = new Vec4f(0, 0, 0, 0);
				button.SetDrawSphere(true, mTexturesLibrary.mEntityOpponentTexture[i % 5], 0.9f);
				button.texture2ScaleFactor = 0.75f;
				button.SetTextColor(1, 1, 1, 1);
				button.SetStrength(1.0f);
				button.SetBorderRatio(0.02f, 0.02f, 0.05f, 0.05f);
				button.SetRatioWidthHeight(1.0f);
				tempContainer.AddElement(button);
				// Links the level to its button. Selection, scoring and the scale animation read
				// the button through this link.
				curLevelToDisplay.tmpLevelButton = button;
				
				GuiButtonComplements bc1, bc2, bc3;
				
				// Three empty stars that grow from left to right. SetScorePositionForLevel fills
				// them in this order, so a score of 2 lights the first two.
				bc1 = new GuiButtonComplements(0.2f, 0.7f, 0.16f, 0.16f);
				bc2 = new GuiButtonComplements(0.4f, 0.68f, 0.2f, 0.2f);
				bc3 = new GuiButtonComplements(0.65f, 0.66f, 0.24f, 0.24f);
				
				bc1.button.texture = mTexturesLibrary.mYellowStarEmpty;
				bc2.button.texture = mTexturesLibrary.mYellowStarEmpty;
				bc3.button.texture = mTexturesLibrary.mYellowStarEmpty;
				
				button.AddButtonComplement(bc1);
				button.AddButtonComplement(bc2);
				button.AddButtonComplement(bc3);
			}
					
			button = new GuiButton(containerSelectLevel[j], null);
			button.SetPositionForced(0, 0, 1, 0.25f);
			button.type = GuiButton.TYPE_LABEL;
			button.texture = mTexturesLibrary.mFadeTop;
			button.textureColor = new Vec4f(0, 0, 0, 1);
			containerSelectLevel[j].AddElement(button);
				
			button = new GuiButton(containerSelectLevel[j], null);
			button.SetPositionForced(0, 0.75f, 1, 0.25f);
			button.type = GuiButton.TYPE_LABEL;
			button.texture = mTexturesLibrary.mFadeBottom;
			button.textureColor = new Vec4f(0, 0, 0, 1);
			containerSelectLevel[j].AddElement(button);
				
			tempContainer = new GuiContainer(containerSelectLevel[j], null);
			tempContainer.SetPositionForced(0, 0.82f, 1, 0.16f);
			tempContainer.SetContainerAvailableSpaceBorderRatio(0.05f, 0, 0, 0.00f);
			tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
			tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_LEFT, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
			containerSelectLevel[j].AddElement(tempContainer);
			
			// The back arrow here fires ID_DISPLAY_MENU_SELECT_WORLD, so it returns to the world
			// row rather than the title.
			button = new GuiButton(tempContainer, new GuiEvent(ID_DISPLAY_MENU_SELECT_WORLD, 0));
			button.type = GuiButton.TYPE_CLICKABLE;
			button.texture = mTexturesLibrary.mMenuButton_Arrow;
			button.SetStrength(1.0f);
			button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
			button.SetRatioWidthHeight(1.4f);
			tempContainer.AddElement(button);
		}
		
		
		
		// Settings screen: a header label, six toggle buttons and a back button. Each toggle's
		// text starts null and is set only when LoadPreferences calls the setters.
		containerSettings = new GuiContainer(null, null);
		containerSettings.SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		containerSettings.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerSettings.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		button = new GuiButton(containerSettings, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Settings;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.05f, 0.15f);
		button.SetRatioWidthHeight(2.2f);
		containerSettings.AddElement(button);
		
		// Num 1 selects the music toggle and Num 2 the sound toggle; the ID_SETTINGS_SOUND case in
		// UpdateScene reads it.
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_SOUND, 1));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		// The toggle buttons are kept in fields so the setters below can rewrite their labels
		// after every change.
		buttonPlayMusicOnOff = button;
		
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_SOUND, 2));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		buttonPlaySoundOnOff = button;
		
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_VIBRATE, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		buttonVibrateOnOff = button;
		
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_DISPLAY, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		buttonSettingsDisplay = button;
		
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_INVERT_XY_AXES, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		buttonInvertXYAxes = button;
		
		button = new GuiButton(containerSettings, new GuiEvent(ID_SETTINGS_MOTION_SENSITIVITY, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(0.6f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.15f, 0.15f);
		button.SetRatioWidthHeight(-1.0f);
		containerSettings.AddElement(button);
		buttonMotionSensitivity = button;
		
		// ID_MENU_BACK_FROM_SETTINGS goes to the in-game menu when a game exists and to the title
		// otherwise. The same settings screen therefore serves both places.
		button = new GuiButton(containerSettings, new GuiEvent(ID_MENU_BACK_FROM_SETTINGS, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Back;
		button.SetStrength(0.95f);
		button.SetBorderRatio(0.0f, 0.0f, 0.3f, 0.02f);
		button.SetRatioWidthHeight(2.0f);
		containerSettings.AddElement(button);
		
		
		
		// About screen: the title, two fixed text labels (the second shows
		// AppSettings.AppVersion), and a back button to the title.
		containerAbout = new GuiContainer(null, null);
		containerAbout.SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
		containerAbout.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerAbout.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		button = new GuiButton(containerAbout, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Title;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.1f, 0.2f);
		button.SetRatioWidthHeight(2.8f);
		containerAbout.AddElement(button);
		
		button = new GuiButton(containerAbout, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText("Developer: Alex Sample", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.10f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		containerAbout.AddElement(button);
		
		button = new GuiButton(containerAbout, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText("Version: " + AppSettings.AppVersion, mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.10f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		containerAbout.AddElement(button);
		
		button = new GuiButton(containerAbout, new GuiEvent(ID_MENU_BACK_TO_TITLE, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Back;
		button.SetStrength(0.85f);
		button.SetBorderRatio(0.0f, 0.0f, 0.3f, 0.1f);
		button.SetRatioWidthHeight(2.0f);
		containerAbout.AddElement(button);
		
		
		
		
		// Tutorial part 1
		containerTutorial[0] = new GuiContainer(null, null);
		containerTutorial[0].SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
		containerTutorial[0].texture = mTexturesLibrary.mMenuButton_Border;
		containerTutorial[0].textureColor = new Vec4f(0, 0, 0, 0.8f);
		containerTutorial[0].SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerTutorial[0].SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		// Page text sits in the middle 70 percent; the row of navigation buttons fills the band
		// from 0.85 down.
		tempContainer = new GuiContainer(containerTutorial[0], null);
		tempContainer.SetPositionForced(0, 0.15f, 1, 0.7f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTutorial[0].AddElement(tempContainer);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.7f);
		button.SetText("Tilt the device left and right", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.7f);
		button.SetText("to rotate the ball", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mIcon_TiltDevice;
		button.SetStrength(1.6f);
		button.SetBorderRatio(0.0f, 0.0f, 0.1f, 0.1f);
		button.SetMaxSizeRatio(0.3f, 1.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.7f);
		button.SetText("The sensitivity of the accelerometer", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.7f);
		button.SetText("can be calibrated in the game settings", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer.AddElement(button);
		
		
		tempContainer = new GuiContainer(containerTutorial[0], null);
		tempContainer.SetPositionForced(0, 0.85f, 1, 0.14f);
		tempContainer.SetContainerAvailableSpaceBorderRatio(0f, 0f, 0.05f, 0.05f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTutorial[0].AddElement(tempContainer);
		
		// Num 1 means back. It is hidden on page 0, so the first page cannot go further back.
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_NEXT, 1));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_ArrowLeft;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		button.isDisplayed = false;
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_CLOSE, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mTextPlay;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		// Num 0 means forward. On the last page it is hidden instead, as set after the second
		// page's buttons below.
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_NEXT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_ArrowRight;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		
		
		
		// Tutorial part 2
		containerTutorial[1] = new GuiContainer(null, null);
		containerTutorial[1].SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.0f, 0.0f);
		containerTutorial[1].texture = mTexturesLibrary.mMenuButton_Border;
		containerTutorial[1].textureColor = new Vec4f(0, 0, 0, 0.8f);
		containerTutorial[1].SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerTutorial[1].SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		
		tempContainer = new GuiContainer(containerTutorial[1], null);
		tempContainer.SetPositionForced(0, 0.15f, 1, 0.7f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTutorial[1].AddElement(tempContainer);
		
		// Second page: two side-by-side circles, 0.46 wide at 0.02 and 0.52, each captioned with
		// the screen side that slows down or accelerates.
		GuiContainer tempContainer2 = new GuiContainer(tempContainer, null);
		tempContainer2.SetPositionForced(0.02f, 0f, 0.46f, 0.98f);
		tempContainer2.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer2.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		tempContainer.AddElement(tempContainer2);
		tempContainer2.texture = mTexturesLibrary.mCircle2;
		tempContainer2.textureColor = new Vec4f(0.8f, 0.8f, 0.8f, 0.8f);
		
		button = new GuiButton(tempContainer2, null);
		button.type = GuiButton.TYPE_LABEL;
		button.SetText("Push here", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.12f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer2.AddElement(button);
		
		button = new GuiButton(tempContainer2, null);
		button.type = GuiButton.TYPE_LABEL;
		button.SetText("to slow down", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.12f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer2.AddElement(button);
		
		
		tempContainer2 = new GuiContainer(tempContainer, null);
		tempContainer2.SetPositionForced(0.52f, 0f, 0.46f, 0.98f);
		tempContainer2.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		tempContainer2.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		tempContainer.AddElement(tempContainer2);
		tempContainer2.texture = mTexturesLibrary.mCircle2;
		tempContainer2.textureColor = new Vec4f(0.8f, 0.8f, 0.8f, 0.8f);
		
		button = new GuiButton(tempContainer2, null);
		button.type = GuiButton.TYPE_LABEL;
		button.SetText("Push here", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.12f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer2.AddElement(button);
		
		button = new GuiButton(tempContainer2, null);
		button.type = GuiButton.TYPE_LABEL;
		button.SetText("to accelerate", mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.12f);
		button.SetRatioWidthHeight(-1.0f);
		tempContainer2.AddElement(button);
		
		
		tempContainer = new GuiContainer(containerTutorial[1], null);
		tempContainer.SetPositionForced(0, 0.85f, 1, 0.14f);
		tempContainer.SetContainerAvailableSpaceBorderRatio(0f, 0f, 0.05f, 0.05f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerTutorial[1].AddElement(tempContainer);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_NEXT, 1));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_ArrowLeft;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_CLOSE, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mTextPlay;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_INSTRUCTIONS_NEXT, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_ArrowRight;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.2f, 0.2f, 0.0f, 0.0f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		button.isDisplayed = false;
		
		
		
		// Game-over screen, aligned to the bottom. It has a row of three stars, two text lines
		// that UpdateGameOverDisplayText shows or hides, and a quit and retry row.
		containerGameOver = new GuiContainer(null, null);
		containerGameOver.SetContainerAvailableSpaceBorderRatio(0.0f, 0.0f, 0.125f, 0.125f);
		containerGameOver.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerGameOver.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_BOTTOM);
		
		tempContainer = new GuiContainer(containerGameOver, null);
		tempContainer.SetStrength(1.1f);
		tempContainer.SetBorderRatio(0.0125f, 0.0125f, 0.10f, 0.10f);
		tempContainer.SetRatioWidthHeight(-1.0f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerGameOver.AddElement(tempContainer);
		
		for (int i = 0; i < 3; i++)
		{
			button = new GuiButton(tempContainer, null);
			button.type = GuiButton.TYPE_LABEL;
			button.texture = mTexturesLibrary.mYellowStarEmpty;
			button.SetStrength(1.0f);
			button.SetBorderRatio(0.05f, 0.05f, 0.05f, 0.05f);
			button.SetRatioWidthHeight(1.0f);
			tempContainer.AddElement(button);
			buttonGameoverStars[i] = button;
		}
		
		button = new GuiButton(containerGameOver, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.10f, 0.00f);
		button.SetRatioWidthHeight(-1.0f);
		containerGameOver.AddElement(button);
		buttonGameoverText[0] = button;
		
		button = new GuiButton(containerGameOver, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1, 1, 1, 0.6f);
		button.SetText(null, mLabelAscii, 0.95f);
		button.SetStrength(1.0f);
		button.SetMaxSizeRatio(1.0f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.10f, 0.10f);
		button.SetRatioWidthHeight(-1.0f);
		containerGameOver.AddElement(button);
		buttonGameoverText[1] = button;
		
		tempContainer = new GuiContainer(containerGameOver, null);
		tempContainer.SetStrength(1.2f);
		tempContainer.SetBorderRatio(0.1f, 0.1f, 0.05f, 0.01f);
		tempContainer.SetRatioWidthHeight(-1.0f);
		tempContainer.SetOrientation(GuiContainer.ORIENTATION_HORIZONTAL);
		tempContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
		containerGameOver.AddElement(tempContainer);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_QUIT_GAME_BACK_TO_MENU, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Quit;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.05f, 0.05f, 0.05f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		button = new GuiButton(tempContainer, new GuiEvent(ID_RETRY_GAME, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Retry;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.05f, 0.05f, 0.05f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		tempContainer.AddElement(button);
		
		
		
		// In-game pause menu: resume, retry, help (which reopens the tutorial), settings and quit
		// to the world selection.
		containerIngame = new GuiContainer(null, null);
		containerIngame.SetContainerAvailableSpaceBorderRatio(0.0f, 0, 0.125f, 0.01f);
		containerIngame.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		containerIngame.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_BOTTOM);
		
		button = new GuiButton(containerIngame, new GuiEvent(ID_RESUME_GAME, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Resume;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		containerIngame.AddElement(button);
		
		button = new GuiButton(containerIngame, new GuiEvent(ID_RETRY_GAME, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Retry;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		containerIngame.AddElement(button);
		
		button = new GuiButton(containerIngame, new GuiEvent(ID_DISPLAY_HELP, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Help;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		containerIngame.AddElement(button);
		
		button = new GuiButton(containerIngame, new GuiEvent(ID_DISPLAY_SETTINGS, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Settings;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.05f);
		button.SetRatioWidthHeight(2.0f);
		containerIngame.AddElement(button);
		
		button = new GuiButton(containerIngame, new GuiEvent(ID_QUIT_GAME_BACK_TO_MENU, 0));
		button.type = GuiButton.TYPE_CLICKABLE;
		button.texture = mTexturesLibrary.mMenuButton_Quit;
		button.SetStrength(1.0f);
		button.SetBorderRatio(0.0f, 0.0f, 0.0f, 0.01f);
		button.SetRatioWidthHeight(2.0f);
		containerIngame.AddElement(button);
		
		
		mSkybox = new SkyBox(this);
		
		
		mGui = new GUI(this);
		
		this.game = null;
		mFramesCount = 0;
		splashScreenTiming = 0;
		// Whether a splash is shown is fixed here from AppSettings. onSurfaceCreated then either
		// loads everything at once or leaves the loading to DrawFrame.
		mDisplaySplashScreen = AppSettings.DISPLAY_SPLASH_SCREEN_WHEN_LAUNCHING_APP;
		
		// Must follow the creation of all settings and world buttons, since the setters it calls
		// write their labels and colours.
		LoadPreferences();
		
		GoToMenu(MAIN_MENU_SCREEN_TITLE);
	}
	
	/**
	 * Feedback for every accepted click: a 50 ms vibration request to the activity and sound 0.
	 */
	public void ClickOnSomething()
	{
		mainActivity.Vibrate(50);
		
		SoundPlayer.PlaySound(0);
	}
	
	/**
	 * Steps through the shuffled order without repeating until all three have played, then wraps.
	 * currentGameMusic starts at -1, so the calls return indices 0, 1, 2, 0 and so on.
	 */
	public SoundTrackInfo GetRandomSoundTrackToPlay()
	{
		currentGameMusic++;
		if (currentGameMusic >= COUNT_SOUNDTRACKS)
		{
			currentGameMusic = 0;
		}
		
		return randomSoundTracks[currentGameMusic];
	}
	
	/**
	 * Android dialogs must be built on the UI thread, hence runOnUiThread. The slider starts at
	 * the current sensitivity times 100, rounded, with 100 as maximum, and the close callback
	 * divides by 100 again. A sensitivity of 0.5 shows as 50 and comes back as 0.5. The callback
	 * runs on the UI thread, not in UpdateScene.
	 */
	public void ShowSensitivityDialog()
	{
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				DialogSlider dialog = (DialogSlider) new DialogSlider(mainActivity, "Adjust sensitivity", 
						"Sensitivity can significantly change game experience, please adjust it carefully to best match your needs.", Math.round(AppSettings.MotionSensitivity * 100), 100) {

					@Override
					public void CallBackWhenCloseDialog()
					{
						SetSettingsMotionSensitivity(mSliderValue / 100.0f);
					}
				}.createDialog();

				dialog.showDialog();
			}
		});
	}
	
	/**
	 * Each close adds timeToIncreaseAfterClosingAds seconds to the wait before the next overlay,
	 * capped at 600. Starting from 100 with steps of 15, the 34th close reaches 610, which is cut
	 * to 600.
	 */
	public void CloseAdvertisement()
	{
		containerAdvertisement = null;
		
		timeToWaitBeforeDisplayingNextAdInSecond += timeToIncreaseAfterClosingAds;
		if (timeToWaitBeforeDisplayingNextAdInSecond > 600)
		{
			timeToWaitBeforeDisplayingNextAdInSecond = 600;
		}
	}
	
	/**
	 * The application id is chosen before CloseAdvertisement, because that call sets
	 * containerAdvertisement to null.
	 */
	public void ClickOnAdvertisement()
	{		
		String appId = containerAdvertisement == containerGetAsteroidWars ? AppSettings.appID_AsteroidWars : AppSettings.appID_SkyballFullVersion;
		
		CloseAdvertisement();
		
		GoToMarket(appId);
	}
	
	/**
	 * Shows an overlay on the first call, when the last-shown time is still -1, or once the wait
	 * in seconds, converted to milliseconds, has passed; with the initial 100 s that is 100000 ms.
	 * A flag of -1 picks the first overlay at random, and later calls alternate 0 and 1. HideAd
	 * removes the banner while the overlay is up.
	 */
	public void CheckAndDisplayIngameAdvertisement()
	{
		long currentTime = SystemClock.uptimeMillis();
		if (lastTimeDisplayedAdvertismenent == -1 || currentTime - lastTimeDisplayedAdvertismenent > timeToWaitBeforeDisplayingNextAdInSecond * 1000)
		{
			lastTimeDisplayedAdvertismenent = currentTime;
			
			if (AppSettings.AdvertisementFlag == -1)
			{
				AppSettings.AdvertisementFlag = Math.random() > 0.5 ? 0 : 1;
			}
			else
			{
				AppSettings.AdvertisementFlag = (AppSettings.AdvertisementFlag + 1) % 2;
			}
			
			containerAdvertisement = AppSettings.AdvertisementFlag == 0 ? containerGetSkyballFullVersion : containerGetAsteroidWars;
			
			HideAd();
		}
	}
	
	/**
	 * Reuses the full-version overlay as the message for a world that is not playable, without
	 * touching the ad timing.
	 */
	public void ShowUnavailableWorldDialog()
	{
		containerAdvertisement = containerGetSkyballFullVersion;
		
		HideAd();
	}
	
	public void ShowCreditsDialog()
	{
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				DialogCredits dialog = (DialogCredits) new DialogCredits(mainActivity).createDialog();

				dialog.showDialog();
			}
		});
	}
	
	/**
	 * A market details URI is opened with ACTION_VIEW. Any exception, such as no activity handling
	 * the scheme, is swallowed, and the overlay is already closed by then.
	 */
	private void GoToMarket(String appId)
	{
		Intent intent;
		try 
		{
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
			mainActivity.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
	
	private void DisplayMoreGames()
	{
		try
		{
			// As in GoToMarket, nothing handling market: URIs leaves the menu as it is.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:\"samplepublisher\""));
			mainActivity.startActivity(intent);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Does nothing while buttonGameOverNextLevel is null.
	 */
	public void DisplayButtonNextLevel(boolean flag)
	{
		if (buttonGameOverNextLevel != null)
		{
			buttonGameOverNextLevel.isDisplayed = flag;
		}
	}
	
	/**
	 * Star i is full when score > i. A score of 2 gives full, full, empty, and 0 or less gives
	 * three empty stars.
	 */
	public void GameOverContainerDisplayScore(int score)
	{
		for (int i = 0; i < 3; i++)
		{
			buttonGameoverStars[i].texture = score > i ? mTexturesLibrary.mYellowStar : mTexturesLibrary.mYellowStarEmpty;
		}
	}
	
	public void UpdateGameOverDisplayText(int lineNum, String message)
	{
		if (lineNum >= 0 && lineNum < 2)
		{
			if (message == null)
			{
				buttonGameoverText[lineNum].isDisplayed = false;
			}
			else
			{
				buttonGameoverText[lineNum].isDisplayed = true;
				buttonGameoverText[lineNum].SetText(message, mLabelAscii);
			}
		}
	}
	
	/**
	 * Called from UpdateScene once the fade-out reaches 1. It builds the Game only when none
	 * exists and a level is selected, and replays the surface callbacks because the GL surface
	 * already exists. On any exception it logs, drops the game and returns to the title. The final
	 * state hides the buttons and shows the in-game container, unless the first launch opens the
	 * tutorial, which shows it again.
	 */
	public void LaunchNewGame(GL11 gl)
	{
		// Shows the banner for 30 seconds; UpdateScene counts this down once an ad has loaded.
		DisplayAddWithTiming(30000);
		
		if (game == null)
		{
			if (SelectedLevel != null)
			{
				try {
					
					game = new Game(this, SelectedLevel);
					game.onSurfaceCreated(gl);
					game.onSurfaceChanged(gl, screenResolutionW, screenResolutionH);
					game.StartNewGame();

				}
				catch (Exception e)
				{
					Log.e(AppSettings.AppName, "LaunchNewGame: ", e);
					
					game = null;
					GoToMenu(MainMenu.MAIN_MENU_SCREEN_TITLE);
					
					return;
				}

				gameOnPause = false;
				displayGuiButtons = false;
				containerToDisplay = containerIngame;
				idMainMenuScreen = GAME_MENU_INGAME;
				
				if (displayInstructionBeforeStarting)
				{
					DisplayInstructions();
					displayInstructionBeforeStarting = false;
				}
			}
		}
	}
	
	/**
	 * Leaves the game running, without pausing it, and shows tutorial page 0 with its buttons.
	 * While instructionsDisplayed is set, SetGameOnPause ignores calls, so the back key and
	 * OnPause cannot pause underneath the tutorial.
	 */
	public void DisplayInstructions()
	{
		instructionsDisplayed = true;
		gameOnPause = false;
		displayGuiButtons = true;
		SetInstructionDisplayedPage(0);
		idMainMenuScreen = GAME_MENU_INGAME;
	}
	
	/**
	 * The flag is cleared before SetGameOnPause(false); otherwise that call would be ignored and
	 * the sound would not resume nor the buttons hide.
	 */
	public void CloseInstructions()
	{
		instructionsDisplayed = false;
		SetGameOnPause(false);
		containerToDisplay = containerIngame;
		idMainMenuScreen = GAME_MENU_INGAME;
	}
	
	private void LoadPreferences()
	{
		// MODE_PRIVATE gives a preferences file private to this activity. The keys
		// must match the ones written in SavePreferences.
		SharedPreferences settings = mainActivity.getPreferences(Context.MODE_PRIVATE);
		
		// The defaults apply on first launch: display 0 (high quality), sensitivity 0.5, motion
		// axis 0, and music, sound and vibration on.
		int displayQ = settings.getInt("display", 0);
		float motionSensi = settings.getFloat("sensitivity", 0.5f);
		int motionAx = settings.getInt("MotionAxis", 0);
		
		boolean playMusic = settings.getBoolean("PlayMusic", true), playSound = settings.getBoolean("PlaySound", true);
		
		SetPlaySound(playMusic, playSound);
		
		boolean vibrate = settings.getBoolean("vibrate", true);
		SetVibrate(vibrate);
		
		SetSettingsMotionAxis(motionAx);
		SetSettingsDisplay(displayQ);
		SetSettingsMotionSensitivity(motionSensi);
		
		
		boolean flag;

		// Unlock flags are keyed by WorldId, not array index. Non-playable worlds stay locked
		// whatever is stored, because UnlockWorld forces them.
		for (int i = 0; i < 4; i++)
		{
			flag = settings.getBoolean("WorldUnlocked_" + WorldInfo[i].WorldId, false);
			
			// The first world is always unlocked
			if (i == 0)
			{
				flag = true;
			}
			
			UnlockWorld(WorldInfo[i], flag);
		}
		
		// The stored value is a WorldId and is matched by scanning. An id that no longer exists
		// leaves SelectedWorld null, which the fallback below handles.
		int worldId = settings.getInt("selectedWorldID", 0), idWorld;

		for (idWorld = 0; idWorld < 4; idWorld++)
		{
			if (WorldInfo[idWorld].WorldId == worldId)
			{
				SelectWorld(WorldInfo[idWorld], true);
				break;
			}
		}
		
		if (SelectedWorld == null)
		{
			SelectWorld(WorldInfo[0], true);
		}
		
		// Scores come after unlocking because SetScorePositionForLevel ignores locked worlds.
		// Going in world order also lets scores of one world unlock the next before its own scores
		// are read. Keys use the world array index and the level Id.
		for (int idWor = 0; idWor < 4; idWor++)
		{
			int count = WorldInfo[idWor].GetCountLevel();
			for (int i = 0; i < count; i++)
			{
				LevelInformation levelCur = WorldInfo[idWor].GetLevel(i);		
				
				int value = settings.getInt("levelPosition" + idWor + "_" + levelCur.Id, 0);
				SetScorePositionForLevel(levelCur, value);
			}
		}
	}
	
	/**
	 * Writes the same keys LoadPreferences reads. A selected world that is not both playable and
	 * unlocked is stored as world 0's id. commit writes synchronously.
	 */
	public void SavePreferences()
	{
		SharedPreferences settings = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		for (int i = 0; i < 4; i++)
		{
			editor.putBoolean("WorldUnlocked_" + WorldInfo[i].WorldId, WorldInfo[i].IsUnlocked);
		}
		
		int worldId = 0;
		
		if (SelectedWorld != null)
		{
			worldId = (SelectedWorld.IsPlayable && SelectedWorld.IsUnlocked) ? SelectedWorld.WorldId : WorldInfo[0].WorldId;
		}
		
		editor.putInt("selectedWorldID", worldId);
		
		editor.putInt("display", AppSettings.DisplayQuality);
		editor.putFloat("sensitivity", AppSettings.MotionSensitivity);
		
		editor.putBoolean("PlayMusic", AppSettings.PlayMusic);
		editor.putBoolean("PlaySound", AppSettings.PlaySound);
		editor.putBoolean("vibrate", AppSettings.Vibrate);
		editor.putInt("MotionAxis", AppSettings.MotionAxis);
				
		for (int idWor = 0; idWor < 4; idWor++)
		{
			int count = WorldInfo[idWor].GetCountLevel();
			for (int i = 0; i < count; i++)
			{
				LevelInformation levelCur = WorldInfo[idWor].GetLevel(i);
				editor.putInt("levelPosition" + idWor + "_" + levelCur.Id, levelCur.ScorePosition);
			}
		}
		
		editor.commit();
	}
	
	/**
	 * Dereferences game without a check, so callers must make sure a game exists, as the
	 * ID_RETRY_GAME case does.
	 */
	public void RetryGame()
	{
		DisplayAddWithTiming(30000);
		
		game.StartNewGame();
		gameOnPause = false;
		displayGuiButtons = false;
	}
	
	/**
	 * The game's GL surfaces are released with the current gl before the reference is dropped. The
	 * player then lands on world selection, where an advertisement overlay may appear.
	 */
	private void QuitGameToMenu(GL11 gl)
	{
		SoundPlayer.StopMusic();
		
		if (game != null)
		{
			game.ReleaseAllSurfaces(gl);
		
			this.game = null;
		}
		
		GoToMenu(MAIN_MENU_SCREEN_SELECT_WORLD);
		
		CheckAndDisplayIngameAdvertisement();
	}
	
	/**
	 * Clamps to the valid pages. From page 1, a forward request for page 2 stays on 1, and a back
	 * request on page 0 stays on 0.
	 */
	public void SetInstructionDisplayedPage(int pageNum)
	{
		instructions_selectedPage = pageNum;
		
		if (instructions_selectedPage >= COUNT_TUTORIAL_SCREEN)
		{
			instructions_selectedPage = COUNT_TUTORIAL_SCREEN - 1;
		}
		
		if (instructions_selectedPage < 0)
		{
			instructions_selectedPage = 0;
		}
		
		containerToDisplay = containerTutorial[instructions_selectedPage];
	}
	
	/**
	 * Switches the visible screen for the four menu ids it knows, refreshes the selection
	 * highlights of that screen, and resets the button visibility and fade. Any other id returns
	 * before those resets.
	 */
	public void GoToMenu(int menuId)
	{
		int count, numLevel;
		LevelInformation curLevel;
		switch (menuId)
		{
			case GAME_MENU_INGAME:
				idMainMenuScreen = GAME_MENU_INGAME;
				containerToDisplay = containerIngame;
				break;
				
			case MAIN_MENU_SCREEN_SELECT_WORLD:
				// A timing of -1 keeps the banner up with no countdown, since UpdateScene only
				// counts down positive values.
				DisplayAddWithTiming(-1);
				idMainMenuScreen = MAIN_MENU_SCREEN_SELECT_WORLD;
				containerToDisplay = containerSelectWorld;
				
				for(int numWorld = 0; numWorld < 4; numWorld++)
				{
					if (SelectedWorld == WorldInfo[numWorld])
					{
						WorldInfo[numWorld].tmpWorldButton.displayScaleFactor = 1.2f;
					}
					else
					{
						WorldInfo[numWorld].tmpWorldButton.displayScaleFactor = 0.8f;
					}
				}
				
				break;
				
			case MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD:
			{
				DisplayAddWithTiming(-1);
				idMainMenuScreen = MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD;
				int i = 0;
				for(i = 0; i < 4; i++)
				{
					if (SelectedWorld == WorldInfo[i])
					{
						containerToDisplay = containerSelectLevel[i];
						break;
					}
				}
				
				// i equals 4 only when SelectedWorld is not among WorldInfo; nothing is selected
				// then.
				if (i != 4)
				{
					// Select the first unlocked level without a score
					count = SelectedWorld.GetCountLevel();
					numLevel = 0;
					
					curLevel = SelectedWorld.GetLevel(numLevel++);
					LevelInformation levelWithoutScore = curLevel;
					// Walks forward while the previous level has a score, stopping at the first
					// locked one. With scores 3, 2, 0, 0 and all unlocked, it ends on the third
					// level; if that third level were locked, the second stays selected.
					while (numLevel < count && curLevel.ScorePosition != 0)
					{
						curLevel = SelectedWorld.GetLevel(numLevel++);
						
						if (curLevel.IsUnlocked())
						{
							levelWithoutScore = curLevel;
						}
						else
						{
							break;
						}
					}
					
					curLevel = levelWithoutScore;
					
					SelectLevel(curLevel);
					
					for(i = 0; i < count; i++)
					{
						curLevel = SelectedWorld.GetLevel(i);
						
						if (curLevel == SelectedLevel)
						{
							curLevel.tmpLevelButton.displayScaleFactor = 1.2f;
						}
						else
						{
							curLevel.tmpLevelButton.displayScaleFactor = 0.8f;
						}
					}
					
					// Asks UpdateScene to load this world's background on the GL thread, but only
					// when another world's background is loaded.
					if (SelectedWorld.WorldId != mTexturesLibrary.GetIdCurrentBackgroundLoaded())
					{
						listReceivedEvents.add(new GuiEvent(MainMenu.ID_RELOAD_WORLD_BACKGROUND, 0));
					}
				}
				break;
			}
			case MAIN_MENU_SCREEN_TITLE:
				HideAd();
				idMainMenuScreen = MAIN_MENU_SCREEN_TITLE;
				containerToDisplay = containerTitle;
				break;
				
			default:
				return;
		}
		
		// Shared by every handled case: buttons visible, any game transition cancelled, fade reset
		// to none.
		displayGuiButtons = true;
		inTransitionToGame = false;
		mGui.fadeoutFactor = 0.0f;
	}
	
	public void DisplayAbout()
	{
		displayGuiButtons = true;
		inTransitionToGame = false;
		mGui.fadeoutFactor = 0.0f;
		idMainMenuScreen = MAIN_MENU_SCREEN_ABOUT;
		containerToDisplay = containerAbout;
	}
	
	/**
	 * The screen id depends on whether a game exists, so the back key and DrawFrame keep the
	 * in-game settings screen over a running game.
	 */
	public void DisplaySettings()
	{
		displayGuiButtons = true;
		inTransitionToGame = false;
		mGui.fadeoutFactor = 0.0f;
		
		if (game == null)
		{
			idMainMenuScreen = MAIN_MENU_SCREEN_SETTINGS;
		}
		else
		{
			idMainMenuScreen = GAME_MENU_INGAME_SETTINGS;
		}
		containerToDisplay = containerSettings;
	}
	
	/**
	 * Stores both flags in AppSettings and relabels the two toggles. The calls here do not start
	 * or stop any sound.
	 */
	protected void SetPlaySound(boolean music, boolean sound)
	{
		AppSettings.PlayMusic = music;
		AppSettings.PlaySound = sound;
		
		if (AppSettings.PlayMusic)
		{
			buttonPlayMusicOnOff.SetText("Music:On", mLabelAscii);
		}
		else
		{			
			buttonPlayMusicOnOff.SetText("Music:Off", mLabelAscii);
		}
		
		if (AppSettings.PlaySound)
		{
			buttonPlaySoundOnOff.SetText("Sound:On", mLabelAscii);
		}
		else
		{
			buttonPlaySoundOnOff.SetText("Sound:Off", mLabelAscii);
		}
	}
	
	private void SetSettingsMotionAxis(int motionAx)
	{
		// Cycles through six axis modes. Mode 5 plus 1 gives 6 % 6 = 0, back to "X". A negative
		// value leaves a negative remainder that matches no case, so the label is left as it was.
		AppSettings.MotionAxis = motionAx % 6;
		
		switch (AppSettings.MotionAxis)
		{
		case 0:
			buttonInvertXYAxes.SetText("Motion Axis: X", mLabelAscii);
			break;
		case 1:
			buttonInvertXYAxes.SetText("Motion Axis: -X", mLabelAscii);
			break;
		case 2:
			buttonInvertXYAxes.SetText("Motion Axis: Y", mLabelAscii);
			break;
		case 3:
			buttonInvertXYAxes.SetText("Motion Axis: -Y", mLabelAscii);
			break;
		case 4:
			buttonInvertXYAxes.SetText("Motion Axis: Z", mLabelAscii);
			break;
		case 5:
			buttonInvertXYAxes.SetText("Motion Axis: -Z", mLabelAscii);
			break;
		}
		
	}
	
	private void SetVibrate(boolean flag)
	{
		AppSettings.Vibrate = flag;
		
		if (AppSettings.Vibrate)
		{
			buttonVibrateOnOff.SetText("Vibrate:On", mLabelAscii);
		}
		else
		{			
			buttonVibrateOnOff.SetText("Vibrate:Off", mLabelAscii);
		}
	}
	
	/**
	 * Only 1 is labelled low. Dithering follows the same split: onSurfaceCreated and
	 * ID_RENDERING_SETTING_UPDATED enable it for 0 and disable it otherwise. The event is queued
	 * so the GL change happens in UpdateScene. Events queued before a surface exists, as from the
	 * constructor, are cleared by onSurfaceCreated, which sets dithering itself.
	 */
	private void SetSettingsDisplay(int displayQuality)
	{
		AppSettings.DisplayQuality = displayQuality;
		
		if (AppSettings.DisplayQuality == 1)
		{
			buttonSettingsDisplay.SetText("Display:Low", mLabelAscii);
		}
		else
		{
			buttonSettingsDisplay.SetText("Display:High", mLabelAscii);
		}
		
		listReceivedEvents.add(new GuiEvent(ID_RENDERING_SETTING_UPDATED, 0));
	}
	
	/**
	 * Writes the pulsing alpha into the W component of the selected world's button colour each
	 * frame; no other colour channel changes.
	 */
	private void UpdateSelectedWorldWithAlphaColor()
	{		
		if (SelectedWorld != null)
		{
			SelectedWorld.tmpWorldButton.textureColor.W = selectedItemsGlowAlpha;
		}
	}
	
	private void UpdateSelectedLevelWithAlphaColor()
	{		
		if (SelectedLevel != null)
		{
			SelectedLevel.tmpLevelButton.textureColor.W = selectedItemsGlowAlpha;
		}
	}
	
	/**
	 * SelectedWorld is set before SelectLevel(null), because that call reads the new world's
	 * levels to dim them all. The background reload is queued only when asked; the world buttons
	 * pass false and leave the reload to entering the level screen. The highlight colours are
	 * refreshed even when the world did not change.
	 */
	private void SelectWorld(WorldInformation curWorld, boolean asyncLoadBackground)
	{
		if (SelectedWorld != curWorld)
		{
			SelectedWorld = curWorld;
			SelectLevel(null);
			
			if (asyncLoadBackground)
			{
				listReceivedEvents.add(new GuiEvent(ID_RELOAD_WORLD_BACKGROUND, 0));
			}
		}
		
		final float ALPHA_NON_SELECTED_ITEM = 0.1f;
		
		for(int numWorld = 0; numWorld < 4; numWorld++)
		{
			if (WorldInfo[numWorld] == curWorld)
			{
				WorldInfo[numWorld].tmpWorldButton.textureColor.set(0.9f, 0.9f, 0.9f, selectedItemsGlowAlpha);
			}
			else
			{
				WorldInfo[numWorld].tmpWorldButton.textureColor.set(0, 0, 0, ALPHA_NON_SELECTED_ITEM);
			}
		}
	}
	
	/**
	 * An index at or beyond the level count, or no selected world, leaves the selection unchanged.
	 */
	private void SelectLevel(int num)
	{
		LevelInformation curLevel = null;
		int count = 0;
		
		if (SelectedWorld != null)
		{
			count = SelectedWorld.GetCountLevel();
			if (num < count)
			{
				curLevel = SelectedWorld.GetLevel(num);
				
				SelectLevel(curLevel);
			}
		}
	}
	
	/**
	 * A locked level is ignored. A level of another world first selects that world, which also
	 * runs SelectLevel(null), and then this call goes on with the new world. A null level clears
	 * the selection, which needs SelectedWorld to be set because its level count is read. The
	 * chosen level gets a white, glowing colour and the others a dark one.
	 */
	private void SelectLevel(LevelInformation curLevel)
	{
		if (curLevel != null)
		{
			if (!curLevel.IsUnlocked())
			{
				return;
			}
			
			if (SelectedWorld != curLevel.World)
			{
				SelectWorld(curLevel.World, true);
			}
		}
		
		LevelInformation cur;
		int count = SelectedWorld.GetCountLevel();
		
		SelectedLevel = curLevel;
		
		for(int i = 0; i < count; i++)
		{
			cur = SelectedWorld.GetLevel(i);
			
			if (cur == SelectedLevel)
			{
				cur.tmpLevelButton.textureColor.set(1, 1, 1, selectedItemsGlowAlpha);
			}
			else
			{
				cur.tmpLevelButton.textureColor.set(0, 0, 0, 0.3f);
			}
		}
	}
	
	/**
	 * Returns the next level of the same world, or the first level of the following world if that
	 * world is playable and has levels. It returns null after the fourth world, when the next
	 * world is not playable, or when curLevel's world is not among WorldInfo. Lock state is not
	 * checked here.
	 */
	public LevelInformation GetNextLevel(LevelInformation curLevel)
	{
		WorldInformation curWorld = null;
		int idWorld = 0;
		for (idWorld = 0; idWorld < 4; idWorld++)
		{
			if (curLevel.World == WorldInfo[idWorld])
			{
				curWorld = WorldInfo[idWorld];
				break;
			}
		}
		
		if (curWorld != null)
		{
			int count = curWorld.GetCountLevel();
			LevelInformation cur;
			LevelInformation nextLevel = null;
			for (int i = 0; i < count; i++)
			{
				cur = curWorld.GetLevel(i);
				
				if (cur == curLevel)
				{
					if (i < count - 1)
					{
						nextLevel = curWorld.GetLevel(i + 1);
					}
					break;
				}
			}
			
			// Last level of the world: continue with the first level of the next world
			if (nextLevel == null)
			{
				if (idWorld < 3)
				{
					idWorld++;
					
					curWorld = WorldInfo[idWorld];
					
					if (curWorld.IsPlayable)
					{
						if (curWorld.GetCountLevel() > 0)
						{
							nextLevel = curWorld.GetLevel(0);
						}
					}
				}
			}
				
			return nextLevel;
		}
		
		return null;
	}
	
	/**
	 * A world that is not playable is forced locked. Its sphere overlay shows the unavailable or
	 * the locker texture, and both complements (star and percentage) are hidden until it is
	 * unlocked.
	 */
	private void UnlockWorld(WorldInformation curWorld, boolean flag)
	{
		int countBC, i;
		GuiButtonComplements bc;
		
		if (curWorld.IsPlayable == false)
		{
			flag = false;
		}
		
		boolean dispBc;
		
		curWorld.IsUnlocked = flag;
		
		if (curWorld.IsUnlocked && curWorld.IsPlayable)
		{
			curWorld.tmpWorldButton.texture2 = null;
			dispBc = true;
		}
		else
		{
			if (curWorld.IsPlayable == false)
			{
				curWorld.tmpWorldButton.texture2 = mTexturesLibrary.mMenuButton_LevelUnavailable;
			}
			else
			{
				curWorld.tmpWorldButton.texture2 = mTexturesLibrary.mMenuButton_LevelLocker;
			}
			
			dispBc = false;
		}
		
		countBC = curWorld.tmpWorldButton.GetCountButtonComplement();
		for(i = 0; i < countBC; i++)
		{
			bc = curWorld.tmpWorldButton.GetButtonComplement(i);
			bc.button.isDisplayed = dispBc;
		}
		
	}
	
	/**
	 * Looks only at the world right after curWorld. It returns null for the last world, when the
	 * next one is not playable, or when curWorld is not found.
	 */
	private WorldInformation GetNextPlayableWorld(WorldInformation curWorld)
	{
		int idWorld = 0;
		for(idWorld = 0; idWorld < 4; idWorld++)
		{
			if (WorldInfo[idWorld] == curWorld)
			{
				if (idWorld != 3)
				{
					if (WorldInfo[idWorld + 1].IsPlayable)
					{
						return WorldInfo[idWorld + 1];
					}
				}

				break;
			}
		}
		
		return null;
	}
	
	/**
	 * Ignored for a level in a non-playable or locked world, or for a locked level. A score never
	 * goes down: a stored 3 stays 3 when 1 is reported. Stars are filled by counting value down,
	 * so 2 gives star, star, empty. Complement 1 of the world button gets the new completion
	 * percentage.
	 */
	public void SetScorePositionForLevel(LevelInformation curLevel, int value)
	{
		if (curLevel.World.IsPlayable == false || curLevel.World.IsUnlocked == false || curLevel.IsUnlocked() == false)
		{
			return;
		}
		
		if (value < curLevel.ScorePosition)
		{
			value = curLevel.ScorePosition;
		}
		
		curLevel.ScorePosition = value;
		
		GuiButton button = curLevel.tmpLevelButton;
		int i;
		int countBC = button.GetCountButtonComplement();
		GuiButtonComplements bc;
		
		for(i = 0; i < countBC; i++)
		{
			bc = button.GetButtonComplement(i);
			
			bc.button.texture = value > 0 ? mTexturesLibrary.mYellowStar : mTexturesLibrary.mYellowStarEmpty;

			value--;
			bc = bc.next;
		}
		
		WorldInformation curWorld, nextWorld;
		curWorld = curLevel.World;
		
		int percentage = curWorld.GetWorldCompletionPercentage();
		
		bc = curWorld.tmpWorldButton.GetButtonComplement(1);
		bc.button.SetText(percentage + "%", mLabelAscii);
		
		nextWorld = GetNextPlayableWorld(curWorld);
		
		if (nextWorld != null)
		{
			if (nextWorld.IsPlayable && nextWorld.IsUnlocked == false)
			{
				int countLevelWon = curWorld.GetCountLevelHavingScoreHigherThanZero();
				
				// Unlocks the next world once all but one level have a score above zero; with 10
				// levels, 9 won levels are enough.
				if (countLevelWon >= curWorld.GetCountLevel() - 1)
				{
					UnlockWorld(nextWorld, true);
				}
			}
		}
	}
	
	private void SetSettingsMotionSensitivity(float sens)
	{
		AppSettings.MotionSensitivity = sens;
		
		// The 0.2 absorbs float error before truncation: 0.29f * 100 can come out just under 29
		// and becomes 29.2, so 29. The value is capped at 99 and padded to two digits, so 0.07
		// shows "07" and 1.0 shows "99".
		int sensiValueShowed = (int)(sens * 100.0f + 0.2f);
		
		if (sensiValueShowed > 99)
		{
			sensiValueShowed = 99;
		}
		
		buttonMotionSensitivity.SetText("Sensitivity:" + (sensiValueShowed < 10 ? "0" : "") + sensiValueShowed, mLabelAscii);
	}

	public void onSurfaceChanged(GL11 gl, int w, int h)
	{		
		screenResolutionW = w;
		screenResolutionH = h;
		
		// Every container gets the full screen as its area before any layout is computed. The two
		// ad overlays are laid out here too, though only one is shown at a time.
		containerTitle.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerSplashScreen.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerSettings.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerAbout.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerGameOver.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerIngame.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerSelectWorld.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		
		for(int i = 0; i < COUNT_TUTORIAL_SCREEN; i++)
		{
			containerTutorial[i].SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		}
				
		for(int i = 0; i < 4; i++)
		{
			containerSelectLevel[i].SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		}
		
		containerGetAsteroidWars.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		containerGetSkyballFullVersion.SetContainerPosition(0, 0, screenResolutionW, screenResolutionH);
		
		containerSelectWorld.CalculateElementsPosition();
		containerTitle.CalculateElementsPosition();
		containerSplashScreen.CalculateElementsPosition();
		containerSettings.CalculateElementsPosition();
		containerAbout.CalculateElementsPosition();
		containerGameOver.CalculateElementsPosition();
		containerIngame.CalculateElementsPosition();
		
		for(int i = 0; i < COUNT_TUTORIAL_SCREEN; i++)
		{
			containerTutorial[i].CalculateElementsPosition();
		}
						
		for(int i = 0; i < 4; i++)
		{
			containerSelectLevel[i].CalculateElementsPosition();
		}
		
		containerGetAsteroidWars.CalculateElementsPosition();
		containerGetSkyballFullVersion.CalculateElementsPosition();
				
		// The viewport, the menu camera and the GUI take the new size, and a running game gets the
		// same callback, so the menu and game stay at the same resolution.
		gl.glViewport(0, 0, screenResolutionW, screenResolutionH);
		mMenuCamera.SetScreenResolution(gl, screenResolutionW, screenResolutionH);
		
		mGui.SetResolution(screenResolutionW, screenResolutionH);
		
		if (game != null)
		{
			game.onSurfaceChanged(gl, screenResolutionW, screenResolutionH);
		}
	}

	/**
	 * Sets the fixed GL state, then loads the label texture and the textures the splash needs,
	 * checking glGetError before and after. Any failure is rethrown as a RuntimeException carrying
	 * only the message. With no splash, all other resources load at once; otherwise DrawFrame
	 * loads them a few frames later.
	 */
	public void onSurfaceCreated(GL11 gl, EGLConfig config)
	{		
		if (AppSettings.DisplayQuality == 0)
		{
			gl.glEnable(GL10.GL_DITHER);
		}
		else
		{
			gl.glDisable(GL10.GL_DITHER);
		}

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);		
		gl.glEnable(GL10.GL_CULL_FACE);
		
		gl.glFrontFace(GL10.GL_CCW);
		
		LightSettings.InitialiseLighting();
		
		try {
			int glError = gl.glGetError();

			if (glError != GL10.GL_NO_ERROR)
			{
				throw new RuntimeException("OpenGL error before starting to load the textures: " + glError);
			}

			if (mLabelAscii != null)
			{
				mLabelAscii.Initialize(gl);
			}
			
			mTexturesLibrary.LoadTexturesPreMenu(mainActivity, gl);
			
			glError = gl.glGetError();
			
			if (glError != GL10.GL_NO_ERROR)
			{
				throw new RuntimeException("Failed to load the textures: " + glError);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(AppSettings.AppName + ": " + e.getMessage());
		}
		
		// Stays false until LoadResources finishes, which keeps the splash on screen even past its
		// 3.5 seconds.
		mResourcesLoaded = false;
		
		if (mDisplaySplashScreen == false)
		{
			LoadResources(gl);
		}
		else
		{
			splashScreenTiming = 0;
			mFramesCountSplashScreen = 0;
		}
		
		// Drops events queued before the surface existed, such as the rendering-setting and
		// background-reload events from the constructor's LoadPreferences.
		listReceivedEvents.clear();
	}
	
	/**
	 * Loads the textures not needed by the splash, then builds the GUI, skybox and sphere buffers.
	 * Each stage rethrows any failure as a RuntimeException. A game that already exists is given
	 * onSurfaceCreated too, so it rebuilds its own GL resources on a new surface.
	 */
	protected void LoadResources(GL11 gl)
	{
		try {
			
			mTexturesLibrary.LoadAllOthersTextures(mainActivity, gl);
			
			int glError = gl.glGetError();
			
			if (glError != GL10.GL_NO_ERROR)
			{
				throw new RuntimeException("Failed to load the textures");
			}
			
		} catch (Exception e)
		{
			throw new RuntimeException(AppSettings.AppName + ": Failed to load the textures");
		}
		
		try 
		{
			mGui.GenerateHardwareBuffers(gl);
			mSkybox.GenerateHardwareBuffers(gl);
			Sphere.GenerateHardwareBuffers(gl);
		} catch (Exception e)
		{
			throw new RuntimeException(AppSettings.AppName + ": Failed to load the data buffers");
		}
		
		if (game != null)
		{
			game.onSurfaceCreated(gl);
		}
		
		mResourcesLoaded = true;
	}
	
	/**
	 * Ignored while the tutorial is shown. Otherwise the buttons are visible exactly while paused,
	 * and sounds and music pause or resume with the flag.
	 */
	public void SetGameOnPause(boolean flag)
	{
		if(instructionsDisplayed == false)
		{
			gameOnPause = flag;
			displayGuiButtons = gameOnPause;
			
			if (gameOnPause)
			{
				SoundPlayer.PauseAllSound();
				SoundPlayer.PauseMusic();
			}
			else
			{
				SoundPlayer.ResumeAllSound();
				SoundPlayer.ResumeMusic();
			}
		}
	}
	
	public void OnPause()
	{
		SetGameOnPause(true);
	}
	
	/**
	 * Menus resume their sound at once. A running game keeps it paused, as OnPause left it, until
	 * the player resumes.
	 */
	public void OnResumeActivity()
	{
		mFpsPreviousTime = 0;
		
		if (game == null)
		{
			SoundPlayer.ResumeAllSound();
			SoundPlayer.ResumeMusic();
		}
	}
	
	/**
	 * An ad request is sent only when the banner goes from hidden to shown. A timeMilli of -1
	 * means no countdown. The refresh timer is 30 s once an ad has loaded and 5 s before, and is
	 * set here only when it has run out.
	 */
	public void DisplayAddWithTiming(int timeMilli)
	{
		if (showAds == false)
		{
			mainActivity.SendAdRequestAndShowAdView();
		}
		
		showAds = true;
		timeLeftToDisplayAdMilli = timeMilli;
		
		if (mainActivity.adAutoRefreshTimeMilli <= 0)
		{
			mainActivity.adAutoRefreshTimeMilli = mainActivity.firstAddLoaded ? 30000 : 5000; 
		}
	}
	
	public void HideAd()
	{
		showAds = false;
		timeLeftToDisplayAdMilli = 0;
		mainActivity.HideAdView();
	}
	
	public void UpdateScene(GL11 gl, long elapsedTimeMilli)
	{
		// elapsedTimeMilli is converted once; the ad timers use milliseconds and the animations
		// use seconds.
		float elapsedTimeSecond = (float)(elapsedTimeMilli * 0.001);
		
		if (showAds)
		{
			mainActivity.adAutoRefreshTimeMilli -= elapsedTimeMilli;
			
			if (mainActivity.adAutoRefreshTimeMilli <= 0)
			{
				mainActivity.SendAdRequestAndShowAdView();
				mainActivity.adAutoRefreshTimeMilli = mainActivity.firstAddLoaded ? 30000 : 5000; 
			}
			
			// The display countdown only runs once an ad has loaded, so an unloaded banner does
			// not use up its 30 seconds.
			if (timeLeftToDisplayAdMilli > 0 && mainActivity.firstAddLoaded)
			{
				timeLeftToDisplayAdMilli -= elapsedTimeMilli;
				
				if (timeLeftToDisplayAdMilli <= 0)
				{
					HideAd();
				}
			}
		}
		
		if(mDisplaySplashScreen)
		{
			splashScreenTiming += elapsedTimeSecond;
			
			// The splash ends only when both at least 3.5 seconds have passed and LoadResources
			// has finished.
			if (splashScreenTiming > 3.5f && mResourcesLoaded)
			{
				mDisplaySplashScreen = false;
			}
		}
		else
		{
			// When the scheduled coupon delay runs out, the coupon dialog is shown; that call
			// clears the schedule.
			if (displayElvaVioCouponAfterTiming)
			{
				timeToWaitBeforeDisplayingTheCoupon -= elapsedTimeSecond; 
				
				if (timeToWaitBeforeDisplayingTheCoupon <= 0)
				{
					DisplayElvaVioDialogToReceiveNewCoupon();
				}
			}
			
			if (listReceivedEvents.size() > 0)
			{
				boolean exitUpdate = false;
				
				// Events are handled in arrival order. Events queued during the loop, such as
				// ID_START_GAME from a second tap on a level, are handled in the same frame.
				while (listReceivedEvents.isEmpty() == false)
				{
					GuiEvent receivedEvent = listReceivedEvents.get(0);
					listReceivedEvents.remove(0);
					
					switch (receivedEvent.Id)
					{
						// The back key sends ID_BREAK, which toggles pause only while a game
						// exists.
						case ID_BREAK:
							if (game != null)
							{
								SetGameOnPause(!gameOnPause);
							}
							break;
						case ID_RELOAD_WORLD_BACKGROUND:
							try {
								if (SelectedWorld != null)
								{
									mTexturesLibrary.ReleaseBackgroundTextures(mainActivity, gl);
									mTexturesLibrary.ReloadBackgroudTextures(mainActivity, gl, SelectedWorld.WorldId);
									// Clearing here also drops any events queued after the reload
									// in this frame.
									listReceivedEvents.clear();
								}
							}
							catch(Exception e)
							{
							}
							break;
						case ID_DISPLAY_MENU_SELECT_WORLD:
							ClickOnSomething();
							GoToMenu(MAIN_MENU_SCREEN_SELECT_WORLD);
							break;
						// Starts the fade-out only. LaunchNewGame runs once the fade factor, which
						// grows by elapsed seconds, passes 1, about one second later.
						case ID_START_GAME:
							if (SelectedWorld != null && SelectedLevel != null)
							{
								ClickOnSomething();
								inTransitionToGame = true;
								displayGuiButtons = false;
								mGui.fadeoutFactor = 0.0f;
								
								// Only quit the loop if the game will launch
								exitUpdate = true;
							}
							break;
						case ID_QUIT_APP:		
							ClickOnSomething();
							exitUpdate = true;
							mainActivity.finish();
							break;
						case ID_RETRY_GAME:
							if (game != null)
							{
								RetryGame();
							}
							exitUpdate = true;
							break;
						case ID_QUIT_GAME_BACK_TO_MENU:
							QuitGameToMenu(gl);
							exitUpdate = true;
							break;
						case ID_RESUME_GAME:
							if (game != null)
							{
								SetGameOnPause(false);
							}
							break;
						case ID_DISPLAY_MORE_GAMES:
							DisplayMoreGames();
							break;
						case ID_DISPLAY_SETTINGS:
							ClickOnSomething();
							DisplaySettings();
							break;
						case ID_SETTINGS_DISPLAY:
							ClickOnSomething();
							// Toggles between 0 and 1: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
							SetSettingsDisplay((AppSettings.DisplayQuality + 1) % 2);
							exitUpdate = true;
							break;
						case ID_SETTINGS_MOTION_SENSITIVITY:
							ClickOnSomething();
							ShowSensitivityDialog();
							break;
						case ID_MENU_BACK_TO_TITLE:
							ClickOnSomething();
							GoToMenu(MAIN_MENU_SCREEN_TITLE);
							exitUpdate = true;
							break;
						case ID_SELECT_WORLD:
						{
							// A first tap selects the world. A second tap on it opens its levels
							// when it is playable and unlocked, or shows the unavailable overlay
							// when it is not playable. A playable but locked world gives only the
							// click feedback.
							if (receivedEvent.Num >= 0 && receivedEvent.Num < 4)
							{
								ClickOnSomething();
								
								if (WorldInfo[receivedEvent.Num] != SelectedWorld)
								{
									SelectWorld(WorldInfo[receivedEvent.Num], false);
								}
								else if (WorldInfo[receivedEvent.Num].IsPlayable && WorldInfo[receivedEvent.Num].IsUnlocked)
								{
									listReceivedEvents.add(new GuiEvent(ID_MENU_ENTER_WORLD_SELECT_LEVEL, 0));
								}
								else if (WorldInfo[receivedEvent.Num].IsPlayable == false)
								{
									ShowUnavailableWorldDialog();
								}
								
								exitUpdate = true;
							}
							break;
						}
						case ID_SELECT_LEVEL:
						{
							if (SelectedWorld != null)
							{
								int count = SelectedWorld.GetCountLevel();
								
								int numLevel = receivedEvent.Num;
								
								// An out-of-range number is checked against the first level's lock
								// state.
								if (numLevel < 0 || numLevel >= count)
								{
									numLevel = 0;
								}

								LevelInformation curLevelToSelect = SelectedWorld.GetLevel(numLevel);
								
								if (curLevelToSelect.IsUnlocked())
								{
									ClickOnSomething();

									// A first tap selects the level; a second tap on the selected
									// one queues ID_START_GAME.
									if (curLevelToSelect != SelectedLevel)
									{
										SelectLevel(receivedEvent.Num);
									}
									else
									{
										listReceivedEvents.add(new GuiEvent(ID_START_GAME, 0));
									}
									
									exitUpdate = true;
								}
							}
							break;
						}
						case ID_ABOUT_APP:
							ClickOnSomething();
							ShowCreditsDialog();
							break;
						case ID_INSTRUCTIONS_NEXT:
							ClickOnSomething();
							// Num 0 goes forward and any other value goes back;
							// SetInstructionDisplayedPage clamps both.
							if (receivedEvent.Num == 0)
							{
								SetInstructionDisplayedPage(instructions_selectedPage + 1);
							}
							else
							{
								SetInstructionDisplayedPage(instructions_selectedPage - 1);
							}
							break;
						case ID_INSTRUCTIONS_CLOSE:
							ClickOnSomething();
							CloseInstructions();
							break;
						case ID_DISPLAY_HELP:
							ClickOnSomething();
							DisplayInstructions();
							break;
						case ID_SETTINGS_INVERT_XY_AXES:
							ClickOnSomething();
							SetSettingsMotionAxis(AppSettings.MotionAxis + 1);
							break;
						case ID_MENU_BACK_FROM_SETTINGS:
							ClickOnSomething();
							if (game != null)
							{
								GoToMenu(GAME_MENU_INGAME);
							}
							else
							{
								GoToMenu(MAIN_MENU_SCREEN_TITLE);
							}
							exitUpdate = true;
							break;
						case ID_SETTINGS_SOUND:
							ClickOnSomething();
							if (receivedEvent.Num == 1)
							{
								SetPlaySound(!AppSettings.PlayMusic, AppSettings.PlaySound);
							}
							else if (receivedEvent.Num == 2)
							{
								SetPlaySound(AppSettings.PlayMusic, !AppSettings.PlaySound);
							}
							break;
						case ID_SETTINGS_VIBRATE:
							ClickOnSomething();
							SetVibrate(!AppSettings.Vibrate);
							break;
						// Applies the dithering choice on the GL thread, following the same rule
						// as onSurfaceCreated.
						case ID_RENDERING_SETTING_UPDATED:
							if (AppSettings.DisplayQuality == 0)
							{
								gl.glEnable(GL10.GL_DITHER);
							}
							else
							{
								gl.glDisable(GL10.GL_DITHER);
							}
							break;
						case ID_MENU_ENTER_WORLD_SELECT_LEVEL:
							ClickOnSomething();
							GoToMenu(MainMenu.MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD);
							break;
						case ID_CLICK_ON_ADVERTISEMENT:
							ClickOnSomething();
							ClickOnAdvertisement();
							break;
						case ID_CLOSE_ADVERTISEMENT:
							ClickOnSomething();
							CloseAdvertisement();
							break;
						default:
					}
				}
				
				// Handling some events (start, quit, retry, back, world or level taps) skips the
				// animation and game update for the rest of this frame.
				if (exitUpdate)
				{
					return;
				}
			}
			
			if (game == null)
			{
				// Turns the menu camera around its local Y axis by elapsed seconds times 0.05 each
				// frame, which makes the skybox drift behind the menu.
				float rotate = elapsedTimeSecond * 0.05f;
				mMenuCamera.mOrientedPoint.RotateLocalY(rotate);
				
				if (idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_WORLD
						|| idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD)
				{				
					// Make the selected item glow back and forth
					if (selectedItemsGlowAlpha < selectedItemsGlowAlphaToReach)
					{
						selectedItemsGlowAlpha = Common.smoothJoin(selectedItemsGlowAlpha, selectedItemsGlowAlphaToReach, elapsedTimeSecond * 4);
						
						// When the alpha gets within 0.04 of the target, the target flips between
						// 0.45 and 0.95, so the glow swings back and forth.
						if (selectedItemsGlowAlpha > selectedItemsGlowAlphaToReach - 0.04f)
						{
							selectedItemsGlowAlphaToReach = 0.45f;
						}
					}
					else
					{
						selectedItemsGlowAlpha = Common.smoothJoin(selectedItemsGlowAlpha, selectedItemsGlowAlphaToReach, elapsedTimeSecond * 4);
						
						if (selectedItemsGlowAlpha  < selectedItemsGlowAlphaToReach + 0.04f)
						{
							selectedItemsGlowAlphaToReach = 0.95f;
						}
					}
					
					if (idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_WORLD)
					{
						for(int numWorld = 0; numWorld < 4; numWorld++)
						{
							GuiButton button = WorldInfo[numWorld].tmpWorldButton;
							if(WorldInfo[numWorld] == SelectedWorld)
							{
								// The selected sphere turns and grows toward a scale of 1.2; the
								// others shrink toward 0.8. The clamps stop any overshoot past
								// those limits.
								button.sphereRotation -= elapsedTimeSecond * 0.25f;
								
								button.displayScaleFactor = Common.smoothJoin(button.displayScaleFactor, 1.2f, elapsedTimeSecond * 5);
								
								if (button.displayScaleFactor > 1.2f)
								{
									button.displayScaleFactor = 1.2f;
								}
							}
							else
							{
								button.displayScaleFactor = Common.smoothJoin(button.displayScaleFactor, 0.8f, elapsedTimeSecond * 5);
								
								if (button.displayScaleFactor < 0.8f)
								{
									button.displayScaleFactor = 0.8f;
								}
							}
						}
					}
					
					if (idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD && SelectedWorld != null)
					{	
						int count = SelectedWorld.GetCountLevel();
						for (int numLevel = 0; numLevel < count; numLevel++)
						{
							LevelInformation curLevelToSelect = SelectedWorld.GetLevel(numLevel);
							
							if (curLevelToSelect == SelectedLevel)
							{
								curLevelToSelect.tmpLevelButton.sphereRotation -= elapsedTimeSecond * 0.25f;
								
								curLevelToSelect.tmpLevelButton.displayScaleFactor = Common.smoothJoin(
										curLevelToSelect.tmpLevelButton.displayScaleFactor, 1.2f, elapsedTimeSecond * 5);
								
								if (curLevelToSelect.tmpLevelButton.displayScaleFactor > 1.2f)
								{
									curLevelToSelect.tmpLevelButton.displayScaleFactor = 1.2f;
								}
							}
							else
							{
								curLevelToSelect.tmpLevelButton.displayScaleFactor = Common.smoothJoin(
										curLevelToSelect.tmpLevelButton.displayScaleFactor, 0.8f, elapsedTimeSecond * 5);
								
								if (curLevelToSelect.tmpLevelButton.displayScaleFactor < 0.8f)
								{
									curLevelToSelect.tmpLevelButton.displayScaleFactor = 0.8f;
								}
							}
						}
					}
					
					if (idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_WORLD)
					{
						UpdateSelectedWorldWithAlphaColor();
					}
					else
					{
						UpdateSelectedLevelWithAlphaColor();
					}
				}
				
				// Adds one unit per second, so the fade reaches 1 and launches the game after
				// about one second.
				if (inTransitionToGame)
				{
					mGui.fadeoutFactor += elapsedTimeSecond * 1;
					
					if (mGui.fadeoutFactor > 1)
					{
						mGui.fadeoutFactor = 1;
						
						LaunchNewGame(gl);
					}
				}
			}
			else
			{
				if (gameOnPause == false)
				{
					// A banner left without countdown (-1) by the pause menu gets a 30 s countdown
					// once the game resumes. While paused, a hidden banner is shown with no
					// countdown.
					if (showAds && timeLeftToDisplayAdMilli == -1)
					{
						DisplayAddWithTiming(30000);
					}
					
					game.UpdateScene(elapsedTimeMilli);
				}
				else
				{
					if (showAds == false)
					{
						DisplayAddWithTiming(-1);
					}
				}
			}
		}
	}

	/**
	 * Draws whichever state is active. During the splash, resources load on the twelfth call, when
	 * the frame counter first exceeds 10. Over a running game, the screen follows the game status
	 * every frame.
	 */
	public void DrawFrame(GL11 gl)
	{
		if(mDisplaySplashScreen == true)
		{
			RenderSplashScreen(gl);
			
			// Load the remaining resources once the splash screen has been displayed for a few frames
			if (mResourcesLoaded == false && mFramesCountSplashScreen > 10)
			{
				LoadResources(gl);
			}
			
			mFramesCountSplashScreen++;
		}
		else
		{
			if(game == null)
			{
				RenderMainMenu(gl);
			}
			else
			{
				game.DrawFrame(gl);
								
				// The game over and its transition both switch to the game-over screen. Only the game
				// over turns its buttons on.
				if (game.mGameStatus == Game.GAME_STATUS_GAMEOVER || game.mGameStatus == Game.GAME_STATUS_GAMEOVER_TRANSITION)
				{
					if (idMainMenuScreen != GAME_MENU_GAME_OVER)
					{
						idMainMenuScreen = GAME_MENU_GAME_OVER;
						containerToDisplay = containerGameOver;
					}
					if (game.mGameStatus == Game.GAME_STATUS_GAMEOVER)
					{
						displayGuiButtons = true;
					}
				}
				else
				{
					if (idMainMenuScreen != GAME_MENU_INGAME && idMainMenuScreen != GAME_MENU_INGAME_SETTINGS)
					{
						idMainMenuScreen = GAME_MENU_INGAME;
						containerToDisplay = containerIngame;
					}
				}
				
				// SetOrthoMode pushes the projection matrix and SetPerspectiveMode pops it, so the
				// two must stay paired around the GUI drawing.
				SetOrthoMode(gl);
					mGui.RenderGUI(gl, game, displayGuiButtons ? containerToDisplay : null);
					
					if (containerAdvertisement != null)
					{
						mGui.RenderContainer(gl, containerAdvertisement);
					}
					
				SetPerspectiveMode(gl);
			}
			
			if (PRINT_FPS)
			{
				PrintFPS();
			}
			
			mFramesCount++;
		}
	}

	/**
	 * Takes a first timestamp, then refreshes it on every 30th frame, when the counter modulo 30
	 * is 29.
	 */
	protected void PrintFPS()
	{
		if (mFpsPreviousTime == 0)
		{
			mFpsPreviousTime = SystemClock.uptimeMillis();
		}
		
		if (mFramesCount % 30 == 29)
		{
			long time = SystemClock.uptimeMillis();
			
			this.mFpsPreviousTime = time;
		}
	}

	/**
	 * Clears colour and depth to black, then draws only the splash container.
	 */
	private void RenderSplashScreen(GL11 gl)
	{
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		
		mGui.RenderSplashScreen(gl, containerSplashScreen);
	}
	
	/**
	 * Top is H and bottom 0, which puts y = 0 at the top of the screen. GUI coordinates then match
	 * touch coordinates, which onTouchEvent passes straight to GetSelectedElement.
	 */
	public void SetOrthoMode(GL11 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, screenResolutionW, screenResolutionH, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}
	
	public void SetPerspectiveMode(GL11 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	/**
	 * Only the depth buffer is cleared before the skybox is drawn with the menu camera's rotation.
	 * Button visibility is recomputed every frame from inTransitionToGame, so the buttons vanish
	 * during the fade to the game.
	 */
	private void RenderMainMenu(GL11 gl)
	{
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();
		
		gl.glMultMatrixf(mMenuCamera.mOrientedPoint.mMatrixRotation.mat, 0);
		
		mSkybox.Render(gl);
		
		if (inTransitionToGame)
		{
			displayGuiButtons = false;
		}
		else
		{
			displayGuiButtons = true;
		}
		
		SetOrthoMode(gl);
			mGui.RenderGUI(gl, null, displayGuiButtons ? containerToDisplay : null);
			
			if (containerAdvertisement != null)
			{
				mGui.RenderContainer(gl, containerAdvertisement);
			}
			
		SetPerspectiveMode(gl);
	}

	/**
	 * Ignored during the splash. A press only queues the button's event, which UpdateScene handles
	 * later. Only clickable buttons with an event are queued, so labels and the invisible
	 * placeholders never trigger.
	 */
	public void onTouchEvent(MotionEvent event)
	{
		if(mDisplaySplashScreen == true)
		{
			return;
		}
		
		float x = event.getX();
		float y = event.getY();

		mTouchAction = event.getAction();
		
		// Reset on every event so any action other than down or move, such as up, leaves the touch
		// released.
		mTouchIsDown = false;

		if (mTouchAction == MotionEvent.ACTION_DOWN)
		{
			mTouchDownX = x;
			mTouchDownY = y;
			
			mTouchIsDown = true;
			
			GuiElement selectedElt = null;
			GuiContainer containerToCheck = null;
			
			// The advertisement, when displayed, catches all the touches
			if (containerAdvertisement != null)
			{
				containerToCheck = containerAdvertisement;
			}
			else if(displayGuiButtons)
			{
				containerToCheck = containerToDisplay;
			}
			
			if (containerToCheck != null)
			{
				selectedElt = containerToCheck.GetSelectedElement(mTouchDownX, mTouchDownY);
				
				if (selectedElt != null && selectedElt instanceof GuiButton)
				{
					GuiButton button = (GuiButton)selectedElt;
					if (button.type == GuiButton.TYPE_CLICKABLE && button.event != null)
					{
						listReceivedEvents.add(button.event);
					}
				}
			}
		}

		if (mTouchAction == MotionEvent.ACTION_MOVE)
		{
			mTouchIsDown = true;
			
			// Horizontal drag since the press, scaled: dragging 100 pixels to the right gives (0 -
			// 100) * -0.0001 = 0.01.
			mTouchInclinationFactorX = (mTouchDownX - x) * -0.0001f;
		}
		
		mTouchCurrentX = x;
		mTouchCurrentY = y;
	}

	
	/**
	 * Returns true when the key was consumed. Back and menu close an advertisement overlay first.
	 * In a game they close the tutorial, leave in-game settings, or toggle pause. In the menus
	 * they step back to world selection or the title. Any key is swallowed during the splash.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (mDisplaySplashScreen)
		{
			return true;
		}
		
		boolean flag = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
			{
				flag = true;
				
				if (containerAdvertisement != null)
				{
					listReceivedEvents.add(new GuiEvent(ID_CLOSE_ADVERTISEMENT, 0));
				}
				else if (game != null)
				{
					if (instructionsDisplayed)
					{
						listReceivedEvents.add(new GuiEvent(ID_INSTRUCTIONS_CLOSE, 0));
					}
					else if (idMainMenuScreen == GAME_MENU_INGAME_SETTINGS)
					{
						listReceivedEvents.add(new GuiEvent(ID_MENU_BACK_FROM_SETTINGS, 0));
					}
					else
					{
						listReceivedEvents.add(new GuiEvent(ID_BREAK, 0));
					}
				}
				else
				{					
					if (idMainMenuScreen == MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD)
					{
						listReceivedEvents.add(new GuiEvent(ID_DISPLAY_MENU_SELECT_WORLD, 0));
					}
					else if (idMainMenuScreen != MAIN_MENU_SCREEN_TITLE)
					{
						listReceivedEvents.add(new GuiEvent(ID_MENU_BACK_TO_TITLE, 0));
					}
					else if (keyCode != KeyEvent.KEYCODE_MENU)
					{
						// Back on the title screen is left to the system
						flag = false;
					}
				}
				
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * Created in the constructor and initialised on the GL thread in onSurfaceCreated.
	 */
	public LabelAscii mLabelAscii = null;
	public LevelInformation SelectedLevel = null;
	public WorldInformation SelectedWorld = null;
	/**
	 * Package-private array of the worlds, in the order used by every index-based loop and
	 * preference key in this class.
	 */
	WorldInformation WorldInfo[] = null;
	public SoundTrackInfo soundTracks[] = null;
	public SoundTrackInfo randomSoundTracks[] = null;
	/**
	 * Index of the last track returned from randomSoundTracks; -1 so the first call returns index
	 * 0.
	 */
	public int currentGameMusic = -1;
	
	/**
	 * -1 means no overlay yet, so the first CheckAndDisplayIngameAdvertisement call shows one
	 * right away.
	 */
	private long lastTimeDisplayedAdvertismenent = -1;
	/**
	 * In seconds. CloseAdvertisement raises it, capped at 600, and it is multiplied by 1000 when
	 * compared with uptime milliseconds.
	 */
	private int timeToWaitBeforeDisplayingNextAdInSecond = 100;
	private int timeToIncreaseAfterClosingAds = 15; // Every time the ads is closed, time to wait for next add increases by this value 
	
	private boolean showAds = false;
	/**
	 * A positive value is a countdown, 0 means none, and -1 means shown until HideAd with no
	 * countdown.
	 */
	private int timeLeftToDisplayAdMilli = 0; // In milliseconds
	
	public int mTouchAction = -1;
	public boolean mTouchIsDown = false;
	/**
	 * The press position is kept from ACTION_DOWN for drag measurements; the current position is
	 * updated on every touch event.
	 */
	protected float mTouchDownX, mTouchCurrentX, mTouchDownY, mTouchCurrentY;
	public float mTouchInclinationFactorX;
	
	// Waku Waku
	public boolean displayElvaVioCouponAfterTiming = false;
	/**
	 * Seconds left before UpdateScene opens the coupon dialog; only counts down while
	 * displayElvaVioCouponAfterTiming is set.
	 */
	public float timeToWaitBeforeDisplayingTheCoupon = 0;
	
	
	/**
	 * Returns true only when the dialog was scheduled. If the SDK is not initialised yet,
	 * initialisation is started and false is returned, so the caller has to try again later. A
	 * device marked incompatible also gets false.
	 */
	public boolean DisplayElvaVioDialogToReceiveNewCouponIfPossible(float timeToWait)
	{
		boolean scheduled = false;
		
		if (AppSettings.ElvaVioInitializationCompleted == false)
		{
			mainActivity.InitElvaVio();
		}
		else
		{
			if (AppSettings.ElvaVioCompatibleWithTheDevice)
			{
				displayElvaVioCouponAfterTiming = true;
				timeToWaitBeforeDisplayingTheCoupon = timeToWait;
				
				scheduled = true;
			}
		}
		
		return scheduled;
	}
	
	/**
	 * The banner is hidden before the coupon dialog opens, and the schedule is cleared so
	 * UpdateScene does not reopen it every frame.
	 */
	public void DisplayElvaVioDialogToReceiveNewCoupon()
	{
		HideAd();
		
		Elvavio.couponDialog();
		
		displayElvaVioCouponAfterTiming = false;
		timeToWaitBeforeDisplayingTheCoupon = 0;
	}
	
	private GuiButton buttonPlayMusicOnOff, buttonPlaySoundOnOff, buttonVibrateOnOff, buttonSettingsDisplay, buttonInvertXYAxes, buttonMotionSensitivity;
	private GuiButton buttonGameOverNextLevel;
	
	private GuiContainer containerTitle, containerSplashScreen, containerSelectWorld, containerSettings, containerAbout, containerGameOver, containerIngame;
	
	
	/**
	 * Must match the number of tracks assigned in the constructor, since it sizes both track
	 * arrays and bounds the shuffle and GetRandomSoundTrackToPlay.
	 */
	public static final int COUNT_SOUNDTRACKS = 3;
}
