package com.telveza.engine;

import com.telveza.utils.math.Vec3f;

// Colours of the race's HUD
public class GameSettings
{
	// The lap and digits colour at rest (black); the lap flash decays to it
	public static final Vec3f GUI_DEFAULT_COLOR = new Vec3f(0.0f, 0.0f, 0.0f);
	// Digits and lap after a lost race
	public static final Vec3f GUI_DEFAULT_RED_COLOR = new Vec3f(0.9f, 0.1f, 0.1f);
	// Digits and lap after a won race
	public static final Vec3f GUI_DEFAULT_BLUE_COLOR = new Vec3f(0.1f, 0.3f, 1.0f);
}
