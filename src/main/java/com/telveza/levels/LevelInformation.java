/*
 * A record for one level: its owning world, its id and name, and a ScorePosition that
 * WorldInformation sums. IsUnlocked starts true and is exposed read-only.
 */
package com.telveza.levels;

import com.telveza.gui.GuiButton;

public class LevelInformation
{
	public LevelInformation ( WorldInformation World, int Id, String Name )
	{
		this.World = World;
		this.Id = Id;
		this.Name = Name;
	}

	public WorldInformation World;

	public int Id;
	public String Name;

	public boolean IsUnlocked()
	{
		return IsUnlocked;
	}
	private boolean IsUnlocked = true;

	public int ScorePosition = 0;

	// Temporary GuiButton
	public GuiButton tmpLevelButton = null;
};
