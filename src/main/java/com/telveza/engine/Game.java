package com.telveza.engine;

import com.telveza.utils.math.Common;
import com.telveza.utils.math.Matrix44f;
import com.telveza.utils.math.Vec3f;
import com.telveza.utils.math.Vec4f;
import com.telveza.framework.AppSettings;
import com.telveza.framework.SkyBallActivity;
import com.telveza.gui.GuiButton;
import com.telveza.gui.GuiContainer;
import com.telveza.levels.LevelGenerator;
import com.telveza.levels.LevelInformation;
import com.telveza.sound.SoundPlayer;
import com.telveza.sound.SoundTrackInfo;
import com.telveza.texture.Texture;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL11;

public class Game 
{
	// Temporary variables, used to avoid taking time to create vectors
	public static Vec3f tmpVector1 = new Vec3f();
	/**
	 * Shared by all Game instances, the particle code and the camera code. A value left in them
	 * does not outlive the next call to any of those.
	 */
	public static Vec3f tmpVector2 = new Vec3f();
	public static Vec3f tmpVector3 = new Vec3f();
	public static Vec4f tmpVec4f = new Vec4f();

	// Game status
	public static final int 	GAME_STATUS_WAITING_TO_START = 0;
	public static final int 	GAME_STATUS_INGAME = 1;
	public static final int 	GAME_STATUS_LOSINGLIFE_TRANSITION = 2;
	public static final int		GAME_STATUS_GAMEOVER_TRANSITION = 3;
	public static final int		GAME_STATUS_GAMEOVER = 4;
	
	// When lost/gameOver/gameWon, 2 possible result
	public static final int RESULT_GAME_WON = 0;
	public static final int RESULT_GAME_LOST = 1;
	
	// Game attributes
	public int currentLap;
	public int maxLap;
	public int LifeLeft;
	public int TimingInGame;
	public int mGameStatus = GAME_STATUS_WAITING_TO_START;
	public int timeLeftBeforeStarting = 0;
	public int timeToReachToPlayStartingSound = 0;
	private boolean mAutoPositionneCamera = true;           // If true then automatically position the camera behind the player sphere
	public float timeLeftForGameOverTransition;  
	public int gameResult;									// Result of the last game: won or lost
	private MainMenu mainMenu;								// Main menu containing the assets and the Gui handling
	LevelInformation Level;									// Information about the current level				
	

	// The frustrum (watching pyramid, 6 planes), which will be calculated based on the camera and use  to optimise performance
	public Frustrum frustrum = new Frustrum();
	
	// Camera position attributes
	public Camera mCamera = new Camera(45.f, 1.f, 4000.f);	// Camera attributes (position, frustrum, etc...)
	private Matrix44f mMatProjModelView = new Matrix44f();	// Combined matrix: Projection*ModelView
	private Matrix44f mTmpMatrix = new Matrix44f();			// Temportary matrix				
	/**
	 * Kept between 10 and 15 by the camera code.
	 */
	public float mCameraBackDistanceToBall = 0.f;			// Distance to the ball
	

	// TRACK and TRACK PORTION attributes
	private Track mTrack = null; 							// Main 3d track, array of tracks portion
	
	// Spheres (player, and opponents)
	public MovingEntity mMovingEntity = null; 				// The player sphere (one sphere controllable by the player)
	public MovingEntity mListMovingEntities = null; 		// linked list of moving entities ( mMovingEntity is in the list). Head = mMovingEntity
	/**
	 * Sorted by distance ascending: the last entry is the leader.
	 */
	public MovingEntity[] mListSphereSortedByPosition = null;	// Array of all moving entities (= all spheres), sorted according to their position on the track 
	
	// Billboards management (used for particle effects)
	private final int MAX_COUNT_BILLBOARDS = 30;
	private Billboard[] billboards = null;
	private int indexNextBillboardToUse = 0;
	private int countActifBillboard = 0;

	// In-game info display (during the game): soundtrack played, final lap,...
	public GuiContainer mInGameLabelContainer = null;			// Container for in-game info
	// in-game buttons
	public GuiButton mButtonLabel1 = null;                      // First line displayed on screen
	public GuiButton mButtonLabel2 = null;                      // 2nd button
	public GuiButton mButtonLabel3 = null;
	//
	public int timeToDisplayInGameLabel = 0;                    // Time to display the in-game label
	// Display type constants
	public static final int 	DISPLAY_GAME_INFO_NONE = 0;                    
	public static final int 	DISPLAY_GAME_INFO_SOUNDTRACK_ARTIST = 1;
	public static final int 	DISPLAY_GAME_INFO_FINAL_LAP = 2;
	//
	public SoundTrackInfo soundTrackPlayed = null;				// Current soundtrack played
		
	
	// Constants for camera distance to the ball
	final float DISTANCE_CAMERA_BACK_MAX = 15.f;
	final float DISTANCE_CAMERA_BACK_MIN = 10.f;

	// Banner placement constants
	private static final int BANNER_OVER_THE_TRACK = 0;
	private static final int BANNER_LEFT_SIDE = 1;
	private static final int BANNER_RIGHT_SIDE = 2;
	

	
	// Constructor of the class: initialize the variables values, places the banner and call StartNewGame    
	public Game(MainMenu menu, LevelInformation level) throws Exception
	{
		mainMenu = menu;
		Level = level;
		
		// Initialise and create the billboards (used for particles)
		billboards = new Billboard[MAX_COUNT_BILLBOARDS];
		for (int i=0; i<MAX_COUNT_BILLBOARDS; i++)
			billboards[i] = new Billboard();
		indexNextBillboardToUse = 0;
		countActifBillboard = 0;

		
		// Initilization of the container for in-game information
		mInGameLabelContainer = new GuiContainer(null, null);
		mInGameLabelContainer.SetContainerAvailableSpaceBorderRatio(.0f, .0f, 0.18f, .0f);
		mInGameLabelContainer.SetOrientation(GuiContainer.ORIENTATION_VERTICAL);
		mInGameLabelContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);

		

		// Add the 1st button (line) in the container
		GuiButton button = new GuiButton(mInGameLabelContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mainMenu.mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1.f, 1.f, 1.f, 0.6f);
		button.SetText(null, mainMenu.mLabelAscii, 0.95f); 
		button.SetStrength(1.f);
		button.SetMaxSizeRatio(1.f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.f, 0.f);
		button.SetRatioWidthHeight(-1.f);
		mInGameLabelContainer.AddElement(button);
		mButtonLabel1 = button;
		//
		// Add the 2nd button (line)
		button = new GuiButton(mInGameLabelContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mainMenu.mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1.f, 1.f, 1.f, 0.6f);
		button.SetText(null, mainMenu.mLabelAscii, 0.95f); 
		button.SetStrength(1.f);
		button.SetMaxSizeRatio(1.f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.08f, 0.f);
		button.SetRatioWidthHeight(-1.f);
		mInGameLabelContainer.AddElement(button);
		mButtonLabel2 = button;
		//
		// Add the 3rd button (line)
		button = new GuiButton(mInGameLabelContainer, null);
		button.type = GuiButton.TYPE_LABEL;
		button.texture = mainMenu.mTexturesLibrary.mMenuButton_Border;
		button.textureColor = new Vec4f(1.f, 1.f, 1.f, 0.6f);
		button.SetText(null, mainMenu.mLabelAscii, 0.95f); 
		button.SetStrength(1.f);
		button.SetMaxSizeRatio(1.f, 0.09f);
		button.SetBorderRatio(0.0125f, 0.0125f, 0.08f, 0.f);
		button.SetRatioWidthHeight(-1.f);
		mInGameLabelContainer.AddElement(button);
		mButtonLabel3 = button;
		

		
		// Creation of the track portions
		TrackControlPoint[] tabControlPoints = LevelGenerator.GetTrackControlPoints(Level);
		// Without control points no track can be built, so construction fails.
		if (tabControlPoints == null)
		{
			// Controlpoints could not be created
			throw new Exception();
		}
			
		// Number of track element created. The track can be divided into more than one track elements
		mTrack = new Track(mainMenu, this, tabControlPoints);

		// All 3D track portion use the same textrue at this moment
		for (int i=0; i<mTrack.m_countTrackPortion; i++)
			mTrack.m_listTrackPortion[i].trackTexture = mainMenu.mTexturesLibrary.mTrackTextures[0];


		// Check pattern at the beginning of the track
		mTrack.m_listTrackPortion[0].SetTrackTexture2(mainMenu.mTexturesLibrary.mTrackChecker, 6);
						
		// Optional: defines the 3D track texture for each track portion
		int[] trackTextureIds = LevelGenerator.GetTrackPortionTextureId(Level);
		if (trackTextureIds != null)
		{
			// There are some specific textures to apply for each track portions.
			int countTex = trackTextureIds.length;
			// Ids beyond the portion count are ignored.
			if (countTex > mTrack.m_countTrackPortion)
				countTex = mTrack.m_countTrackPortion;
			for (int t=0; t < countTex; t++)
			{
				int idTex = trackTextureIds[t];
				// Find the curent texture ID in the textures list
				Texture selectedTexture = null;
				// Only the first 5 track textures are searched. An id not found leaves that
				// portion on the default texture.
				for (int i=0; i<5; i++)
				{
					if (mainMenu.mTexturesLibrary.mTrackTextures[i].mTextureRawResourcesId == idTex)
					{
						selectedTexture = mainMenu.mTexturesLibrary.mTrackTextures[i];
						break;
					}
				}
				if (selectedTexture != null)
					mTrack.m_listTrackPortion[t].trackTexture = selectedTexture; 	
			}
		}
		
		// Optional: create the cylinders on the track (cylinders at a fixed coeff on the track)
		// A coeff 0 corresponds to the  "start" of the portion, while a coeff 1 correspond to the end of the portion
		TrackPosition aTrackPosition = new TrackPosition();
		ArrayList<TrackElementDescription> elems = LevelGenerator.GetTrackElementDescription(Level);
		if (elems != null)
		{
			int countElems = elems.size();
			for (int i=0; i<countElems; i++)
			{
				TrackElementDescription elem = elems.get(i);
				// Only type 0 descriptions are handled, and those with an out-of-range portion id
				// are skipped.
				if (elem.type == 0)
				{
					if (elem.trackPortionId < mTrack.m_countTrackPortion)
					{
						TrackPortion trackPortion = mTrack.GetTrackPortion(elem.trackPortionId);
						// Add a new cylinder on the track
						aTrackPosition.SetPositionOnTrack(trackPortion, elem.cylinder_trackCoeff, elem.cylinder_transversalCoeff); 
						trackPortion.AddTrackCylinder(aTrackPosition, elem.cylinder_radius, elem.cylinder_height, elem.cylinder_textureId);
					}
				}
			}
		}
		
		// Special track element: Advertising Banner
		// The 5th parameter defines the distance of the banner above the ground, and the 6th its height/width ratio
		PlaceAdvertisingBanner(0, 0.1f, 0.1f, BANNER_OVER_THE_TRACK, 9.00f,   0.21484375f, 0.7500000f, 0.96484375f);


		// Finalize all track portions
		for (int i=0; i<mTrack.m_countTrackPortion; i++)
			mTrack.m_listTrackPortion[i].FinalizeBuilding();

		
		// Creation of the player's sphere
		TrackPortion firstTrackPortion = mTrack.GetTrackPortion(0);
		// The player starts at 65% of the curve coeff of the first portion's track position 1.
		float startCoeff = firstTrackPortion.GetTrackPosition(1).m_curveCoeff * 0.65f;
		mMovingEntity = new MovingEntity(mainMenu, this, true, firstTrackPortion, startCoeff);
		mMovingEntity.mEntityTexture = mainMenu.mTexturesLibrary.mEntityTexture;
		mMovingEntity.SetIA(false, 40.f);
		
		// Add the 11 opponent spheres
		// All spheres are member of a simple linked list
		// Opponent sphere, same size (using MovingEntity object), with AI handling
		mListMovingEntities = null;
		// The size 12 is repeated in the sort, in GetEntityPosition and in the "/12" game-over
		// text. All of them must change together.
		mListSphereSortedByPosition = new MovingEntity[12];
		mListSphereSortedByPosition[0] = mMovingEntity;
		for (int i=1; i<12; i++)
		{
			// Opponents are spread along the first portion at coeffs 0.10, 0.18 ... 0.90. Their AI
			// speed runs from 33.8 (i=1) to 71.8 (i=11), so higher indices start further ahead and
			// drive faster.
			MovingEntity opp = new MovingEntity(mainMenu, this, false, firstTrackPortion, 0.02f + i*0.08f);
			// Math.random() is in [0,1), so this index is always 0 to 4 and stays inside the 5
			// opponent textures.
			int idTexture = ((int)(Math.random()*5)) % 5;
			opp.mEntityTexture = mainMenu.mTexturesLibrary.mEntityOpponentTexture[idTexture];
			opp.SetIA(true, 30 + i*3.8f);
			mListSphereSortedByPosition[i] = opp;
			opp.nextMovingEntity = mListMovingEntities;
			mListMovingEntities = opp;
		}
		// Opponents were pushed at the head, so the list runs opponent 11 down to 1. Prepending
		// the player makes it the head, which UpdateEntitiesPositionAndSpeed and StartNewGame rely
		// on.
		mMovingEntity.nextMovingEntity = mListMovingEntities;
		mListMovingEntities = mMovingEntity;


		// Start a new game
		StartNewGame();
		// The first camera placement snaps without easing.
		AutoPositionneCameraBehindTheEntity(false, false, 0);
	}	

	
	// Place an advertising banner on the track (place 2 cylinders on the track, and then place the banner between those 2 cylinders) 
	private void PlaceAdvertisingBanner(int trackId, float bannerCoeff1, float bannerCoeff2, int side, float distanceBetweenTrackAndBanner, float ratioBannerWidthHeight, float textCoord_startY, float textCoord_endY)
	{
		if (mTrack == null)
			return;
		
		if (trackId < 0 || trackId >= mTrack.m_countTrackPortion)
			return;

		// Get the portion to place an advertising banner on
		TrackPortion t = mTrack.GetTrackPortion(trackId);
		
		
		boolean putCylindersBothSameSide = (side != BANNER_OVER_THE_TRACK);

	
		// Define the 2 parts of the banner: 2 cylinders on the track
		float cylinderRadius = 0.45f;

		
		// Create 2 cylinders used as banner support
		// Remove all existing cylinder around the coeffs where we want to put cylinders
		float minCoeffDifferenceBetweenCoylinders = 0.03f;
		// Any cylinder within 0.027 of each banner coeff is removed first. For a coeff of 0.1 that
		// clears 0.073 to 0.127.
		t.RemoveCylindersBetweenRange(bannerCoeff1 - minCoeffDifferenceBetweenCoylinders*0.9f, bannerCoeff1 + minCoeffDifferenceBetweenCoylinders*0.9f);
		t.RemoveCylindersBetweenRange(bannerCoeff2 - minCoeffDifferenceBetweenCoylinders*0.9f, bannerCoeff2 + minCoeffDifferenceBetweenCoylinders*0.9f);
		//
		// Now add the 2 cylinders to the track
		TrackPosition firstCylinderPosition = new TrackPosition();
		TrackPosition secondCylinderPosition = new TrackPosition();
		//
		firstCylinderPosition.SetPositionOnTrack(t, bannerCoeff1, 0.f);
		// This keeps the cylinder 1.1 radii inside the track border.
		float maxTransversalCoeffFirstCoeff = firstCylinderPosition.m_trackTransversalLength - 1.1f * cylinderRadius;
		//
		secondCylinderPosition.SetPositionOnTrack(t, bannerCoeff2, 0.f);
		float maxTransversalCoeffSecondCoeff = secondCylinderPosition.m_trackTransversalLength - 1.1f * cylinderRadius;
		// Place the both cylinders on the same track side
		if (putCylindersBothSameSide)
		{
			// Place the cylinders near to the border (left or right)
			// Place the banner at the left or right side
			float sideCoeff = (side == BANNER_LEFT_SIDE) ? 1.f : -1.f; // Left or right track side 
			firstCylinderPosition.SetPositionOnTrack(t, bannerCoeff1, sideCoeff * maxTransversalCoeffFirstCoeff);
			secondCylinderPosition.SetPositionOnTrack(t, bannerCoeff2, sideCoeff * maxTransversalCoeffSecondCoeff);
		}
		else
		{
			firstCylinderPosition.SetPositionOnTrack(t, bannerCoeff1, maxTransversalCoeffFirstCoeff);
			// For BANNER_OVER_THE_TRACK, both cylinders sit at bannerCoeff1 on opposite borders,
			// so the banner crosses the track width.
			secondCylinderPosition.SetPositionOnTrack(t, bannerCoeff1, -maxTransversalCoeffSecondCoeff);
		}
		
		// The distance between the 2 cylinders is the banner length
		float distanceAtoB = firstCylinderPosition.m_position.distance(secondCylinderPosition.m_position);
		// Now calculate the banner height from the banner length and ratio
		float bannerHeight = distanceAtoB * ratioBannerWidthHeight;
		
		
		// Create the 2 cylinders
		TrackCylinder cylinder1 = t.AddTrackCylinder(firstCylinderPosition, cylinderRadius, bannerHeight+distanceBetweenTrackAndBanner, 2);
		TrackCylinder cylinder2 = t.AddTrackCylinder(secondCylinderPosition, cylinderRadius, bannerHeight+distanceBetweenTrackAndBanner, 2);
		
		// If either cylinder could not be added, no banner is placed.
		if (cylinder1 == null || cylinder2 == null)
		{
			// The cylinders could not be created: ignore the banner
			return;
		}
		
		// Add a new banner to place between the 2 cylinders	
		t.AddBanner(cylinder1, cylinder2, mainMenu.mTexturesLibrary.mBanners, ratioBannerWidthHeight, textCoord_startY, textCoord_endY);
	}
	

	// Display information/button on the screen
	private void DisplayInGameInfo(int id)
	{
		switch (id)
		{
		case DISPLAY_GAME_INFO_NONE:
			// Hide the ingame label
			mInGameLabelContainer.isDisplayed = false;
			break;
		case DISPLAY_GAME_INFO_SOUNDTRACK_ARTIST:
			// Display soundtrack info (for 2 seconds)
			mInGameLabelContainer.isDisplayed = true;
			mButtonLabel1.isDisplayed = true;
			mButtonLabel2.isDisplayed = true;
			mButtonLabel3.isDisplayed = false;
			// soundTrackPlayed is only set when music is enabled, so this case needs a soundtrack
			// to have been played.
			mButtonLabel1.SetText("SoundTrack:" + soundTrackPlayed.SoundTrackName, mainMenu.mLabelAscii);
			mButtonLabel2.SetText("Artist:" + soundTrackPlayed.SoundTrackArtist, mainMenu.mLabelAscii);
			timeToDisplayInGameLabel = 2000;
			// The alignment is switched to match the number of visible lines, and positions are
			// recomputed after the text changes.
			mInGameLabelContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_CENTER);
			mInGameLabelContainer.CalculateElementsPosition();
			break;
			
		case DISPLAY_GAME_INFO_FINAL_LAP:
			// Display information: final lap (for 1.5 seconds)
			mInGameLabelContainer.isDisplayed = true;
			mButtonLabel1.isDisplayed = true;
			mButtonLabel2.isDisplayed = false;
			mButtonLabel3.isDisplayed = false;
			mButtonLabel1.SetText("Final lap", mainMenu.mLabelAscii);
			timeToDisplayInGameLabel = 1500;
			mInGameLabelContainer.SetAlignment(GuiContainer.HORIZONTAL_ALIGNMENT_CENTER, GuiContainer.VERTICAL_ALIGNMENT_TOP);
			mInGameLabelContainer.CalculateElementsPosition();
			break;
		}
	}

	// Update entities position and speed. This will sort the spheres by their position in the ranking and set the speed of all opponent spheres 
	private void UpdateEntitiesPositionAndSpeed()
	{
		// Sort the entities list
		boolean trie = false;
		while(!trie)
		{
			trie = true;
			for (int i=1; i<12; i++)
			{
				// Bubble sort, ascending by distance travelled. Index 0 is last place and index 11
				// is the leader. The loop repeats until a full pass makes no swap.
				if (mListSphereSortedByPosition[i-1].mTotalDistanceTravelledOnTheTrack > mListSphereSortedByPosition[i].mTotalDistanceTravelledOnTheTrack)
				{
					trie = false;
					MovingEntity t = mListSphereSortedByPosition[i-1];
					mListSphereSortedByPosition[i-1] = mListSphereSortedByPosition[i];
					mListSphereSortedByPosition[i] = t;
				}
			}
		}

		// Set the speed to reach of all opponents relative to the player sphere
		float coeffMax = mMovingEntity.mTotalDistanceTravelledOnTheTrack + 0.8f;
		float coeffMin = mMovingEntity.mTotalDistanceTravelledOnTheTrack - 0.3f;
		// Starting after mMovingEntity skips only the player, and that relies on the player being
		// the list head, as the constructor sets it.
		MovingEntity e = mMovingEntity.nextMovingEntity;
		while (e!=null)
		{
			// Modify the IA speed of the opponent
			if (e.mTotalDistanceTravelledOnTheTrack > coeffMax)
				e.mIACurrentSpeedToReach = e.mIAInitialSpeedToReach - 10.f;
			else
			if (e.mTotalDistanceTravelledOnTheTrack < coeffMin)
				e.mIACurrentSpeedToReach = e.mIAInitialSpeedToReach + 20.f;
			else
				e.mIACurrentSpeedToReach = e.mIAInitialSpeedToReach;
			e = e.nextMovingEntity;
		}
	}

	// Get the player position among all spheres
	public int GetEntityPosition()
	{
		// Index i maps to rank 12-i, so index 11 gives 1st and index 0 gives 12th. A return of 0
		// means the player is not in the array.
		for (int i=0; i<12; i++)
			if (mListSphereSortedByPosition[i] == mMovingEntity)
				return 12-i;
		//
		return 0; // The player sphere was not found
	}

	// Start a new game: the player will lost current game if it wasn't at its end
	public void StartNewGame()
	{
		// Init the IA of the main sphere, even if not necessary
		mMovingEntity.SetIA(false, 40.f);

		//Init each entity on the track
		MovingEntity e = mMovingEntity;
		while (e != null)
		{
			// Reset entity
			e.ResetEntity();
			// Next entity
			e = e.nextMovingEntity;
		}
		
		// Update entity position and speed
		UpdateEntitiesPositionAndSpeed();

		// Position the camera behind the entity
		mAutoPositionneCamera = true;
		
		// Set 0 the fadeoutFactor
		mainMenu.mGui.fadeoutFactor = 0.f;
		
		// Reset the game attributes
		TimingInGame = 0;
		currentLap = 0;
		maxLap = 3;
		
		// Remove all billboards
		for (int i=0; i<MAX_COUNT_BILLBOARDS; i++)
			billboards[i].actif = false;
		indexNextBillboardToUse = 0;
		countActifBillboard = 0;

		// Refresh the track elements to their starting state
		mTrack.RepositionTrackElements();
		
		// Init GUI compenent to their starting state (color, fading,...)
		mainMenu.mGui.ReinitSceneComponent();
		
		// Init game settings
		gameResult = RESULT_GAME_LOST;
		SetGameStatus(GAME_STATUS_WAITING_TO_START);
		// 3400 ms before the start. The countdown code compares against this literal.
		timeLeftBeforeStarting = 3400;	// Start after 3.4 seconds
		timeToReachToPlayStartingSound = 2000;
		// A fall with LifeLeft above 0 costs a life and the race continues. A fall at 0 ends the
		// game, so a new game allows three falls before the fourth one loses. Each completed lap
		// adds a life, up to 4.
		LifeLeft = 3;   
		mCameraBackDistanceToBall = DISTANCE_CAMERA_BACK_MAX;                // Distance between the ball and the camera
		// Hide ingame info
		DisplayInGameInfo(DISPLAY_GAME_INFO_NONE);
	}
	
	// Play a random soundtrack 
	private void PlaySoundTrack()
	{
		// With music off, soundTrackPlayed keeps its previous value, possibly null.
		if (AppSettings.PlayMusic)
		{
			// Play a random music
			soundTrackPlayed = mainMenu.GetRandomSoundTrackToPlay();
			// Play it
			SoundPlayer.PlayMusic(mainMenu.mainActivity, soundTrackPlayed.ID);
			// Show its name and artist
			DisplayInGameInfo(DISPLAY_GAME_INFO_SOUNDTRACK_ARTIST);
		}
	}
	
	// Play the sound with the specified id
	public void PlaySound(int id)
	{
		// Play the specified sound
		SoundPlayer.PlaySound(id);
	}
	
	// Get the next billboard to use
	public Billboard GetNextBillboardToUse()
	{
		// The total count of billboards if limited, some can be still active. If none is free then it will overwrite an existing
		Billboard result = billboards[indexNextBillboardToUse];
		// Next billboard to use
		indexNextBillboardToUse++;
		// Ring buffer over 30 slots. When all are active, the oldest slot is reused, and the count
		// is not raised because it was already active, so countActifBillboard never exceeds 30.
		if (indexNextBillboardToUse == MAX_COUNT_BILLBOARDS)
			indexNextBillboardToUse = 0;
		// Make the billboard active
		if (result.actif == false)
		{
			result.actif = true;
			countActifBillboard++;
		}
		return result;
	}
	
	// Deactivate the billboard
	public void RemoveBillboard(Billboard billboard)
	{
		billboard.actif = false;
		// The count drops without checking, so only an active billboard may be passed here. A
		// second call on the same billboard would make the count drift.
		countActifBillboard--;
	}

	// Generate some particles on track impact when colliding the track
	public void GenerateRandomParticles(TrackPosition trackPosition, Vec3f intersectionPoint, Vec3f displacementVector, float displacementLength)
	{
		float colR = 0.40f;
		float colG = 0.40f;
		float colB = 0.40f;

		// Create 12 particles at the collision point to symbolyze some dust
		Vec4f color = Game.tmpVec4f;   
		// The same shared vectors are rewritten for every particle and reused by other methods, so
		// no value held in them survives a call.
		Vec3f velocity = Game.tmpVector1;
		Vec3f acceleration = Game.tmpVector2;; // Same acceleration for all particles
		// All particles fall back toward the track at 8 units per second squared along the
		// negative normal.
		acceleration.setScaledVector(-8.f, trackPosition.m_curveNormal);
		
		// Base direction: main direction + bonus
		float coeff = displacementLength * 0.4f;
		float coeffdisp = coeff * 1.8f;
		float coeffk = coeff * 0.2f;
		Vec3f dir = Game.tmpVector3;
		dir.X = displacementVector.X*coeffdisp + trackPosition.m_curveNormal.X*coeffk;
		dir.Y = displacementVector.Y*coeffdisp + trackPosition.m_curveNormal.Y*coeffk;
		dir.Z = displacementVector.Z*coeffdisp + trackPosition.m_curveNormal.Z*coeffk;
		
		for (int i=0; i<12; i++)
		{
			velocity.X = (((float)Math.random()) -0.5f) * coeff + dir.X;
			velocity.Y = (((float)Math.random()) -0.5f) * coeff + dir.Y;
			velocity.Z = (((float)Math.random()) -0.5f) * coeff + dir.Z;
			
			// Each colour channel falls in 0.4 to 1.0, giving grey to white dust.
			color.set(((float)Math.random()) * 0.6f + colR, ((float)Math.random()) * 0.6f + colG, ((float)Math.random()) * 0.6f + colB, 1.0f);

			Billboard billboard = GetNextBillboardToUse();
			billboard.Set(intersectionPoint, mainMenu.mTexturesLibrary.mParticle1, color, velocity, acceleration, 0.3f);
		}
	}

	
	// Called when the surface is created: create the hardware buffers
	public void onSurfaceCreated(GL11 gl)
	{
		// Any GL error already pending aborts before the buffers are created.
		if (gl.glGetError() != GL11.GL_NO_ERROR)
			throw new RuntimeException(AppSettings.AppName + ": Failed to init the lighting");

		try
		{
			Billboard.GenerateHardwareBuffers(gl);
			mTrack.GenerateHardwareBuffers(gl);
		}
		catch (Exception e)
		{
			throw new RuntimeException(AppSettings.AppName + ": Failed to load the data buffers");
		}
		
		// Request a garbage collection
		try
		{
			Runtime.getRuntime().gc();
		}
		catch (Exception e)
		{
		}
	}

	// Release all (graphical) surfaces 
	public void ReleaseAllSurfaces(GL11 gl)
	{
		try
		{
			Billboard.ReleaseHardwareBuffers(gl);
			mTrack.ReleaseHardwareBuffers(gl);
		}
		catch (Exception e)
		{
			throw new RuntimeException(AppSettings.AppName + ": Failed to release the data buffers");
		}
	}

	// This function handles resizing changes. Orientation changing, we reset the viewport and recompute the projection matrix
	public void onSurfaceChanged(GL11 gl, int w, int h)
	{
		// Set the screen resolution in the camera
		mCamera.SetScreenResolution(gl, w, h);

		// If the interface was already created, then position it based on the new resolution
		if (mInGameLabelContainer != null)
		{
			// Position the container
			mInGameLabelContainer.SetContainerPosition(.0f, .0f, w, h);
			// Calculate every buttons position inside the container
			mInGameLabelContainer.CalculateElementsPosition();
		}
	}
	

	// Return the current lap track progression coeff  
	public float GetCurrentLapTrackProgressionCoeff()
	{
		// Distance is counted in track portions, so dividing by the portion count gives laps. With
		// 10 portions, 23.5 travelled and currentLap 2, this gives 0.35. A value above 1 means the
		// current lap is finished. The track must have at least one portion.
		return mMovingEntity.mTotalDistanceTravelledOnTheTrack / mTrack.m_countTrackPortion - currentLap;
	}

	
	// Rendering the scene on the screen (called each frame). The scene is already update at this time
	public void DrawFrame(GL11 gl)
	{
		// Clear Z-buffer
		gl.glClear(GL11.GL_DEPTH_BUFFER_BIT);
		
		// Set identity (clear to identity)
		gl.glLoadIdentity();
		
		
		// TRACK/PLAYER/OPPONENTS rendering
		
		// Rotate world around the camera
		mCamera.mOrientedPoint.getRotationMatrix(mTmpMatrix);
		// The skybox is drawn after the rotation but before glTranslatef. Moving it after the
		// translation would make the sky shift with the camera.
		gl.glMultMatrixf(mTmpMatrix.mat, 0);

		//
		// Render the skybox with MODELVIEW = Rotation matrix only (no translation) --> Skybox needn't to be translated
		//
		mainMenu.mSkybox.Render(gl);

		
		// Set translation
		gl.glTranslatef(-mCamera.mOrientedPoint.mPosition.X, -mCamera.mOrientedPoint.mPosition.Y, -mCamera.mOrientedPoint.mPosition.Z);
		// For the frustrum we take care of the current rotation and translation
		mTmpMatrix.preTranslation(-mCamera.mOrientedPoint.mPosition.X, -mCamera.mOrientedPoint.mPosition.Y, -mCamera.mOrientedPoint.mPosition.Z);
		
		
		// Get projection-modelview matrix
		mMatProjModelView.matrixMultiply(mTmpMatrix, mCamera.matProjection);
		// mTmpMatrix must carry the same rotation and translation as the GL modelview. Otherwise
		// the culling frustum no longer matches what is drawn.
		frustrum.calculateFrustrum(gl, mMatProjModelView);
	
		
		// Set lighting settings (constant)
		LightSettings.SetLightingSettings(gl, 1);
		
		// Set lighting pointlight position which is a little over the ball
		float pointLightPositionX = mMovingEntity.mOrientedPosition.mPosition.X + mMovingEntity.mTrackPosition.m_curveNormal.X * 7.f;
		float pointLightPositionY = mMovingEntity.mOrientedPosition.mPosition.Y + mMovingEntity.mTrackPosition.m_curveNormal.Y * 7.f;
		float pointLightPositionZ = mMovingEntity.mOrientedPosition.mPosition.Z + mMovingEntity.mTrackPosition.m_curveNormal.Z * 7.f;
		LightSettings.PositionPointLights(gl, pointLightPositionX, pointLightPositionY, pointLightPositionZ);
		
		// Set directional light (always shinning from the sky)
		LightSettings.PositionDirectionLights(gl, 100, 500, 100);
		
		// The color of vertices not in shadows
		gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

	
		// Render TRACK (with NORMAL, TEXCOORD, VERTEX)
		// Each trackportion is render according to the frustrum calculated before
		boolean hasSomePortalToRender = mTrack.Render(gl); 
		
		// Render all spheres
		MovingEntity e = mListMovingEntities;
		while (e != null)
		{
			// Render entity
			e.Render(gl);
			
			e = e.nextMovingEntity;
		}


		// Draw the portals
		if (hasSomePortalToRender)
			mTrack.RenderPortals(gl);
		
		// Render billboards
		if (countActifBillboard > 0)
			Billboard.DrawListBillboards(this, billboards, gl);
	}

	// Position automatically the camera behind the entity
	protected void AutoPositionneCameraBehindTheEntity(boolean useSmoothJoinCameraPosition, boolean useSmoothJoinCameraBackDistance, float elapsedTime)
	{
		// Var to use to smooth the join
		float smoothJoin = elapsedTime * 6.f;
		
		// Distance between the ball and the camera: 10-15 meters back depending on the speed
		float factorBackSpeed = mMovingEntity.mEntitySpeed * 0.03f;
		// The back distance shrinks with speed. Speed 0 gives 15, speed 20 gives a factor of 0.6
		// and a distance of 12, and speeds of 33.3 and above give 10.
		if (factorBackSpeed > 1.f)
			factorBackSpeed = 1.f;
		float distBackToReach = DISTANCE_CAMERA_BACK_MAX - 5.f*factorBackSpeed;


		// Orientation depends on the sphere action (on the track, falling)
		Vec3f dirVector = mMovingEntity.mDisplacementDirection;
		Vec3f upVector;
		
		// Sphere on the track
		if (mMovingEntity.mAction == 0)
		{
			// Camera is positioned on the normal of the portion
			upVector = mMovingEntity.mTrackPosition.m_curveNormal;
		}
		else
		{
			float normalLength;

			// The sphere is falling
			if (mainMenu.mGui.fadeoutFactor > 0.0001f)
			{
				// Slow down the join while fading
				smoothJoin = elapsedTime * (6.f - mainMenu.mGui.fadeoutFactor * 6.f * 2.5f);
				// During the fall the easing slows as the screen fades. The factor is 6 - fade*15,
				// so a fade of 0.2 gives 3*elapsedTime. Beyond a fade of 0.4 it is negative and
				// the camera is left frozen.
				if (smoothJoin < 0.f)
					return;
			}
			
			Vec3f normal = Game.tmpVector1;
			// up = dir x (normal x dir), which is the part of the track normal perpendicular to
			// the motion direction. It has zero length when the ball moves along the normal, hence
			// the check below.
			normal.cross(mMovingEntity.mTrackPosition.m_curveNormal, dirVector);
			upVector = Game.tmpVector2;
			upVector.cross(dirVector, normal);
			
			// Normalize
			normalLength = upVector.length();
			if (normalLength < 0.0001f)
				return; // Degenerate up vector: don't modify the camera
			upVector.scale(1.f/normalLength);
			
			// While falling, the camera always stays at the maximum back distance, whatever the
			// speed.
			distBackToReach = DISTANCE_CAMERA_BACK_MAX; 
		}
		
		
		// Set camera: auto placement over the ball
		
		// Set the back distance depending on the speed
		if (mCameraBackDistanceToBall != distBackToReach)
		{
			// Update camera distance before the ball 
			if (mCameraBackDistanceToBall > distBackToReach)
			{
				// The back distance moves toward its target at 4 units per second and is clamped
				// so it never overshoots.
				mCameraBackDistanceToBall -= 4.f * elapsedTime;
				if (mCameraBackDistanceToBall < distBackToReach)
					mCameraBackDistanceToBall = distBackToReach;
			}
			else
			{
				mCameraBackDistanceToBall += 4.f * elapsedTime;
				if (mCameraBackDistanceToBall > distBackToReach)
					mCameraBackDistanceToBall = distBackToReach;
			}
		}

		// Camera placement: behind the ball and above it
		float cameraTargetPositionX = mMovingEntity.mOrientedPosition.mPosition.X -mCameraBackDistanceToBall*dirVector.X + 6.f * upVector.X;
		float cameraTargetPositionY = mMovingEntity.mOrientedPosition.mPosition.Y -mCameraBackDistanceToBall*dirVector.Y + 6.f * upVector.Y;
		float cameraTargetPositionZ = mMovingEntity.mOrientedPosition.mPosition.Z -mCameraBackDistanceToBall*dirVector.Z + 6.f * upVector.Z;


		// Tilt the camera down by 9 degrees: rotate dir and up in their plane
		float cosAngle = 0.98768836f;
		// These are cos 9 and -sin 9. Rotating direction and up by the same angle in their plane
		// keeps the pair orthonormal, which makeLookAtFromOrthonormalReference needs.
		float sinAngle = -0.15643448f;
		float camDirectionX = cosAngle * dirVector.X + sinAngle * upVector.X;   
		float camDirectionY = cosAngle * dirVector.Y + sinAngle * upVector.Y;   
		float camDirectionZ = cosAngle * dirVector.Z + sinAngle * upVector.Z;   
		float camNormalX = cosAngle * upVector.X - sinAngle * dirVector.X;   
		float camNormalY = cosAngle * upVector.Y - sinAngle * dirVector.Y;   
		float camNormalZ = cosAngle * upVector.Z - sinAngle * dirVector.Z;

						
		// Place the camera orientation over the ball (depending on the track)
		mTmpMatrix.makeLookAtFromOrthonormalReference(camDirectionX, camDirectionY, camDirectionZ, camNormalX, camNormalY, camNormalZ);

	
		// Update finally the camera position and orientation
		Vec3f camPos = mCamera.mOrientedPoint.mPosition;
		if (useSmoothJoinCameraPosition)
		{
			camPos.X = Common.smoothJoin(camPos.X, cameraTargetPositionX, smoothJoin);
			camPos.Y = Common.smoothJoin(camPos.Y, cameraTargetPositionY, smoothJoin);
			camPos.Z = Common.smoothJoin(camPos.Z, cameraTargetPositionZ, smoothJoin);
			mCamera.mOrientedPoint.mMatrixRotation.smoothJoinHyperbolic(mTmpMatrix, smoothJoin);
		}
		else
		{
			camPos.X = cameraTargetPositionX;
			camPos.Y = cameraTargetPositionY;
			camPos.Z = cameraTargetPositionZ;
			mCamera.mOrientedPoint.mMatrixRotation.copyMatrix(mTmpMatrix);
		}
	}
	
	
	
	// Update the scene: update entities position/speed, portails, etc.. depending on the time elapsed 
	public void UpdateScene(long elapsedTimeMilli)
	{
		// Elapsed time since last frame in second
		float elapsedTimeSecond = (float)(elapsedTimeMilli / 1000.0);
		
		
		// While instructions are shown, nothing updates, not even the label timer or particles.
		if (!mainMenu.instructionsDisplayed)
		{
			if (timeToDisplayInGameLabel > 0)
			{
				timeToDisplayInGameLabel -= elapsedTimeMilli;
				if (timeToDisplayInGameLabel <= 0)
				{
					// Hide in-game info
					DisplayInGameInfo(DISPLAY_GAME_INFO_NONE);
					timeToDisplayInGameLabel = 0;
				}
			}

			// Rotate all portal animation
			TrackPortion.RotatePortalsRotationAngle(elapsedTimeSecond);

			
			// The camera snaps by default and eases only in the states that set this to true.
			boolean useSmoothJointCameraPosition = false;
			
			switch (mGameStatus)
			{
			case GAME_STATUS_WAITING_TO_START:
				
				// Only the very first update after StartNewGame sees exactly 3400, so the
				// soundtrack starts once. The first three updates then step by 1 ms each, not by
				// the elapsed time, bringing the count to 3397. A long first frame therefore
				// cannot eat into the countdown. Changing the 3400 in StartNewGame needs the same
				// change here.
				if (timeLeftBeforeStarting == 3400)
					PlaySoundTrack();
				
				// Countdown before launching the game
				if (timeLeftBeforeStarting > 3397)
					timeLeftBeforeStarting--;
				else
					timeLeftBeforeStarting -= elapsedTimeMilli;
				// Special sound for last seconds (beep beep)
				if (timeLeftBeforeStarting < timeToReachToPlayStartingSound)
				{
					// Beep beep
					PlaySound(1);
					mainMenu.mainActivity.Vibrate(50);
					// The threshold starts at 2000, so beeps fire as the countdown crosses 2000
					// ms, 1000 ms and 0 ms: three beeps. The third comes on the same update that
					// starts the game.
					timeToReachToPlayStartingSound -= 1000; // Next beep one second later
				}
				if (timeLeftBeforeStarting < 0)
				{
					timeLeftBeforeStarting = 0;
					// The game can start
					SetGameStatus(GAME_STATUS_INGAME);
				}
				break;
				
				
			case GAME_STATUS_INGAME:
				// Scene update
				TimingInGame += elapsedTimeMilli;
								
				// Once the game ends the player sphere is switched to AI, which stops input from
				// being read.
				if (mMovingEntity.mIsIA == false)
				{
					float motionX;
					// MotionAxis 0/1 use the X axis, 2/3 the Y axis and 4/5 the Z axis, with the
					// odd value of each pair inverted. The divisor (1.10 - s*s)*120 is 12 at
					// sensitivity 1 and 132 at 0, so higher sensitivity turns harder.
					if (SkyBallActivity.mMotionSensorSupported)
					{
						// Devices with motion sensor: use the configured axis
				        if (AppSettings.MotionAxis < 2)
				        {
				        	// Set the direction according to the 1st axis of the device sensor
				        	motionX = SkyBallActivity.mSensorOrientationAxisX / ((1.10f - AppSettings.MotionSensitivity*AppSettings.MotionSensitivity)*120.f);
				        	if (AppSettings.MotionAxis == 1)
				        		motionX = -motionX;
				        }
				        else
				        if (AppSettings.MotionAxis < 4)
				        {
				           	// Set the direction according to the 2nd axis of the device sensor
				        	motionX = SkyBallActivity.mSensorOrientationAxisY / ((1.10f - AppSettings.MotionSensitivity*AppSettings.MotionSensitivity)*120.f);
				        	if (AppSettings.MotionAxis == 3)
				        		motionX = -motionX;
				        }
				        else
				        {
							// Set the direction according to the 3rd axis of the device sensor
				        	motionX = SkyBallActivity.mSensorOrientationAxisZ / ((1.10f - AppSettings.MotionSensitivity*AppSettings.MotionSensitivity)*120.f);
				        	if (AppSettings.MotionAxis == 5)
				        		motionX = -motionX;
				        }
					}
					else
					{
						// No motion sensor: use the touch inclination
						motionX = mainMenu.mTouchInclinationFactorX / (1.10f - AppSettings.MotionSensitivity*AppSettings.MotionSensitivity);
					}
					// Turning is scaled by elapsed time, so the rate does not depend on the frame
					// rate.
					motionX *= 60.f * elapsedTimeSecond;

					
					// Turn the player sphere left or right
					mMovingEntity.RotateSphereDisplacementDirectionOnTrack(motionX);
					
					// Touching the right half of the screen speeds up at 20 per second, up to 90.
					// Touching the left half slows down at 35 per second, down to 0. Both are
					// counted from the current speed.
					if (mainMenu.mTouchIsDown)
					{
						// Change sphere speed
						if (mainMenu.mTouchCurrentX > mainMenu.screenResolutionW * 0.5f)
						{
							// Increase sphere speed
							mMovingEntity.mEntitySpeedToReach = mMovingEntity.mEntitySpeed + 20.f * elapsedTimeSecond;
							// Maximum authorized speed
							if (mMovingEntity.mEntitySpeedToReach > 90.f)
								mMovingEntity.mEntitySpeedToReach = 90.f;
						}
						else
						{
							// Decrease sphere speed
							mMovingEntity.mEntitySpeedToReach = mMovingEntity.mEntitySpeed - 35.f * elapsedTimeSecond;
							// Minimum authorized speed
							if (mMovingEntity.mEntitySpeedToReach < 0.f)
								mMovingEntity.mEntitySpeedToReach = 0.f;
						}
					}					
				}
				
				// Update and move each sphere
				// All MovingEntity object are assembled in a linked list
				MovingEntity e = mListMovingEntities;
				while (e != null)
				{
					// Scene update
					e.Update(elapsedTimeSecond);
					e.MoveEntity(elapsedTimeSecond);
					
					// Next sphere
					e = e.nextMovingEntity;
				}

				// Sort spheres according to their position one each others
				UpdateEntitiesPositionAndSpeed();
				
				// Check the ball has felt or a lap has been completed
				if (mMovingEntity.mAction == 1)
				{
					// The player's sphere has felt
					if (LifeLeft == 0)
					{
						// No more chance, that was the last one...
						SetGameStatus(GAME_STATUS_GAMEOVER_TRANSITION);
						SetGameResult(RESULT_GAME_LOST, 0, 0);
					}
					else
					{
						// Use smooth join to reach the right camera position
						useSmoothJointCameraPosition = true;
						
						// Lost one live and at least one more chance to try
						SetGameStatus(GAME_STATUS_LOSINGLIFE_TRANSITION);
					}
				}
				else
				if (GetCurrentLapTrackProgressionCoeff() > 1.f)
				{
					// Small vibration when completing a lap
					mainMenu.mainActivity.Vibrate(60);
					// Increase current lap
					currentLap++;
					if (currentLap == maxLap)
					{
						// currentLap is clamped back to maxLap-1 so the lap display stays on the
						// last lap. The status change below stops the lap check from running
						// again.
						currentLap = maxLap - 1; // Force to keep the current lap (last)
						// The player completed all laps
						SetGameStatus(GAME_STATUS_GAMEOVER_TRANSITION);
						// Only a top-3 finish counts as a win. Positions 4 to 12 end as a loss,
						// with lostReason 1 so the ranking is shown.
						if (GetEntityPosition() <= 3)
						{
							// Won: finished in the top 3
							SetGameResult(RESULT_GAME_WON, 65.f, 0);
						}
						else
						{
							// Too many other spheres in front of us
							SetGameResult(RESULT_GAME_LOST, 65.f, 1);
						}
					}
					else
					{
						// If it's the last lap, then display the "Final lap" label
						if (currentLap == maxLap - 1)
						{
							// Display final lap label
							DisplayInGameInfo(DISPLAY_GAME_INFO_FINAL_LAP);
						}
						// New lap completed: bonus life
						if (LifeLeft < 4)
							LifeLeft++;
						
						// Green flash when completing a new lap
						mainMenu.mGui.lapColor.set(0.f,.95f,.1f); // Force color but will change smoothly
						mainMenu.mGui.lapScaleFactor = 0.25f;
						mainMenu.mGui.lapParamsModified = true;
						
						// Reset track elements
						mTrack.RepositionTrackElements();
					}  
				}				
				
				
				// The lap flash decays toward the default. Once colour and scale are all below
				// 0.05, they are zeroed and the flag cleared.
				if (mainMenu.mGui.lapParamsModified)
				{
					// Smooth join scale and color to reach the default
					Common.smoothJoin(mainMenu.mGui.lapColor, GameSettings.GUI_DEFAULT_COLOR, elapsedTimeSecond, mainMenu.mGui.lapColor);
					mainMenu.mGui.lapScaleFactor = Common.smoothJoin(mainMenu.mGui.lapScaleFactor, 0.f, elapsedTimeSecond);
					//
					if (mainMenu.mGui.lapColor.Y < 0.05f && mainMenu.mGui.lapColor.X < 0.05f && mainMenu.mGui.lapColor.Z < 0.05f && mainMenu.mGui.lapScaleFactor < 0.05f)
					{
						// Clear lap text parameter (no more apply special color)
						mainMenu.mGui.lapColor.set(0.f, 0.f, 0.f);
						mainMenu.mGui.lapScaleFactor = 0.f;
						mainMenu.mGui.lapParamsModified = false;
					}
				}

				break;
				
				
			case GAME_STATUS_LOSINGLIFE_TRANSITION:
				// No inputs are handled. The main sphere is reset on the track once it has fallen
				useSmoothJointCameraPosition = true;
				
				// Scene update
				e = mListMovingEntities;
				while (e != null)
				{
					// Update
					e.Update(elapsedTimeSecond);
					// Move entity
					e.MoveEntity(elapsedTimeSecond);
					
					// Next sphere
					e = e.nextMovingEntity;
				}
				// Sort spheres according to their position one each others
				UpdateEntitiesPositionAndSpeed();
				// Fade the life icon with the screen
				mainMenu.mGui.iconLifeAlpha = 1.f - mainMenu.mGui.fadeoutFactor;
				

				// Falling countdown
				mMovingEntity.mTimeToFall -= elapsedTimeSecond;
				// The fade to black covers the last 0.7 s of the fall. With 0.35 s left,
				// fadeoutFactor is (0.7-0.35)/0.7 = 0.5.
				float halfTime = 0.7f;
				if (mMovingEntity.mTimeToFall < halfTime)
				{
					// Fade into black
					mainMenu.mGui.fadeoutFactor = (halfTime - mMovingEntity.mTimeToFall) / halfTime;
					if (mainMenu.mGui.fadeoutFactor > 1.f)
						mainMenu.mGui.fadeoutFactor = 1.f;

					// Has completely fallen: reset the entity on the track
					if (mMovingEntity.mTimeToFall <= 0.f)
					{
						// Reset ball position
						mainMenu.mGui.fadeoutFactor = 0.f;
						mainMenu.mGui.iconLifeAlpha = 1.f; // Re-show the life icon
						// The life is only taken once the fall animation has fully run. During the
						// transition LifeLeft still shows the old value.
						LifeLeft--; // Decrease life
						SetGameStatus(GAME_STATUS_INGAME); // Let's go back to game
						// Reposition sphere on the track
						mMovingEntity.RepositionEntityOnTrackBeforeFalling();
						// After respawning, the camera snaps into place instead of easing in from
						// where the ball fell.
						AutoPositionneCameraBehindTheEntity(false, false, 0);
					}
				}
				break;

				
			case GAME_STATUS_GAMEOVER_TRANSITION:
				useSmoothJointCameraPosition = true;
				
				// Scene update
				e = mListMovingEntities;
				while (e != null)
				{
					// Update
					e.Update(elapsedTimeSecond);
					// Move entity
					e.MoveEntity(elapsedTimeSecond);
					
					// Next sphere
					e = e.nextMovingEntity;
				}

				timeLeftForGameOverTransition -= elapsedTimeSecond;
				// Here the fade starts 1.2 s before the end and is capped at 0.4, so the scene
				// stays visible behind the menu. With 0.6 s left, the factor is (1.2-0.6)/1.2*0.4
				// = 0.2.
				halfTime = 1.2f;
				if (timeLeftForGameOverTransition < halfTime)
				{
					// Partial fade into black
					mainMenu.mGui.fadeoutFactor = (halfTime - timeLeftForGameOverTransition) / halfTime * 0.4f;
					if (mainMenu.mGui.fadeoutFactor > 0.4f)
						mainMenu.mGui.fadeoutFactor = 0.4f;
					if (timeLeftForGameOverTransition <= 0.f)
					{
						mainMenu.mGui.fadeoutFactor = 0.4f;
						// The menu can be displayed
						SetGameStatus(GAME_STATUS_GAMEOVER);
					}
				}


				// Set digits and lap color depending on the result (red when lost, blue when won)
				Vec3f colorToReach;
				if (gameResult == RESULT_GAME_LOST)
					colorToReach = GameSettings.GUI_DEFAULT_RED_COLOR;
				else
					colorToReach = GameSettings.GUI_DEFAULT_BLUE_COLOR;
				Common.smoothJoin(mainMenu.mGui.digitsColor, colorToReach, elapsedTimeSecond, mainMenu.mGui.digitsColor);
				// Scale back to 0
				mainMenu.mGui.lapScaleFactor = 0.f;
				Common.smoothJoin(mainMenu.mGui.lapColor, colorToReach, elapsedTimeSecond, mainMenu.mGui.lapColor);
				break;

				
			case GAME_STATUS_GAMEOVER:
				useSmoothJointCameraPosition = true;
				
				// Scene update
				e = mListMovingEntities;
				while (e != null)
				{
					// Update entity
					e.Update(elapsedTimeSecond);
					// Move entity
					e.MoveEntity(elapsedTimeSecond);
					
					// Next sphere
					e = e.nextMovingEntity;
				}

				// Set digits and lap color depending on the result (red when lost, blue when won)
				if (gameResult == RESULT_GAME_LOST)
					colorToReach = GameSettings.GUI_DEFAULT_RED_COLOR;
				else
					colorToReach = GameSettings.GUI_DEFAULT_BLUE_COLOR;
				Common.smoothJoin(mainMenu.mGui.digitsColor, colorToReach, elapsedTimeSecond, mainMenu.mGui.digitsColor);
				// Scale back to 0
				mainMenu.mGui.lapScaleFactor = 0.f;
				Common.smoothJoin(mainMenu.mGui.lapColor, colorToReach, elapsedTimeSecond, mainMenu.mGui.lapColor);
				break;
			}
			

			// Automatic positionning the camera behind the MovingEntity if requiered. Done near the end of the update loop because now the MovingEntity's position and dir are set
			if (mAutoPositionneCamera)
			{
				// This runs after all entities have moved, so the camera follows this frame's ball
				// position.
				AutoPositionneCameraBehindTheEntity(useSmoothJointCameraPosition, true, elapsedTimeSecond);
			}
			
			
			// Update billboards (moving, fading), removed when they become transparent
			if (countActifBillboard > 0)
			{
				// All 30 slots are scanned. A particle is dropped on the first update where its
				// alpha goes below zero.
				for (int i=0; i<MAX_COUNT_BILLBOARDS; i++)
				{
					Billboard billBoard = billboards[i];
					if (billBoard.actif)
					{
						// Update velocity
						billBoard.mVelocity.addScaledVector(elapsedTimeSecond, billBoard.mAcceleration);
						// Update position
						billBoard.mPosition.addScaledVector(elapsedTimeSecond, billBoard.mVelocity);
						// Update color
						billBoard.mColor.W -= billBoard.mAlphaDecrementSpeed*elapsedTimeSecond;
						// Check transparency depletion
						if (billBoard.mColor.W < 0.f)
							RemoveBillboard(billBoard);
					}
				}
			}

		}
	}

	// Set the game result. If won, the score is saved for the level; in both cases the player sphere is driven by the AI
	private void SetGameResult(int res, float entityIaSpeed, int lostReason)
	{
		// Remember game result
		gameResult = res;
		
		if (gameResult == RESULT_GAME_WON)
		{
			// The player sphere is now driven by the AI
			mMovingEntity.SetIA(true, entityIaSpeed);
			// Game over transition duration
			timeLeftForGameOverTransition = 2.4f;
			mMovingEntity.mTimeToFall = timeLeftForGameOverTransition;
			
			// Remember new score
			int position = GetEntityPosition();
			// A win implies position 1 to 3, so the saved score is 3 for first, 2 for second and 1
			// for third.
			int score = 4-position;
			mainMenu.SetScorePositionForLevel(Level, score);


			// Display score in the game over panel
			mainMenu.GameOverContainerDisplayScore(score); 
			// Single line
			mainMenu.UpdateGameOverDisplayText(0, "Level completed!");
			// Passing null leaves the second line empty.
			mainMenu.UpdateGameOverDisplayText(1, null);
			
			// Save preferences
			mainMenu.SavePreferences();
			
			
			// The advertisement is checked only if the coupon dialog was not shown.
			if (!mainMenu.DisplayElvaVioDialogToReceiveNewCouponIfPossible(3.8f))
			{
				// Check and display advertisement
				mainMenu.CheckAndDisplayIngameAdvertisement();
			}
		}
		else
		{
			// The player sphere is now driven by the AI
			mMovingEntity.SetIA(true, entityIaSpeed);
			timeLeftForGameOverTransition = 2.4f;
			mMovingEntity.mTimeToFall = timeLeftForGameOverTransition;
			
			// Display zero in the game over panel
			mainMenu.GameOverContainerDisplayScore(0); 
			// Double line
			if (lostReason != 0)
			{
				// Finished too far in the ranking
				mainMenu.UpdateGameOverDisplayText(0, "Position:" + GetEntityPosition() + "/12");
				mainMenu.UpdateGameOverDisplayText(1, "Level failed!");
			}
			else
			{
				// Fell from the track with no life left
				mainMenu.UpdateGameOverDisplayText(0, "Level failed!");
				mainMenu.UpdateGameOverDisplayText(1, null);
			}
			
			// Hide next level button
			mainMenu.DisplayButtonNextLevel(false);
			
			
			// Check and display advertisement
			mainMenu.CheckAndDisplayIngameAdvertisement();
		}
	}

	// Set the current game status
	private void SetGameStatus(int gameStatus)
	{
		mGameStatus = gameStatus;
	}
}
