package com.telveza.framework;

// Settings of the application, shared by all the classes. MainMenu loads and saves the user's choices.
public class AppSettings 
{
	// Application information
	public static final String AppName = "SkyBall";
	public static final String AppVersion = "1.0";
	public static final boolean DISPLAY_SPLASH_SCREEN_WHEN_LAUNCHING_APP = true;
	
	// User settings (stored in the preferences by MainMenu)
	public static int DisplayQuality = 0;				// 0: high (dithering), 1: low
	public static int MotionAxis = 0;					// 0: X, 1: -X, 2: Y, 3: -Y, 4: Z, 5: -Z
	public static float MotionSensitivity = 0.5f;
	public static boolean PlayMusic = true;
	public static boolean PlaySound = true;
	public static boolean Vibrate = true;
	
	// Full-screen advertisement displayed last (-1: none yet, 0: full version, 1: Asteroid Wars)
	public static int AdvertisementFlag = -1;
	public static final String appID_AsteroidWars = "com.telveza.asteroidwars";
	public static final String appID_SkyballFullVersion = "com.telveza.skyballfull";
	
	// Coupon SDK
	public static final String ElvaVioCompanyID = "telveza";
	public static final String ElvaVioAppID = "skyball";
	public static boolean ElvaVioInitializationCompleted = false;
	public static boolean ElvaVioCompatibleWithTheDevice = false;
}
