/*
 * Groups a world's levels and derives progress from their ScorePosition values: a total, a count
 * of scored levels and a completion percentage. The percentage assumes each level is worth 3
 * points. InitWorlds builds four locked worlds, each with three unnamed levels whose World field
 * points back at their own world.
 */
package com.telveza.levels;

import com.telveza.gui.GuiButton;

import java.util.ArrayList;

public class WorldInformation
{
	public WorldInformation ( int worldId, boolean isUnlocked )
	{
		WorldId = worldId;
		IsUnlocked = isUnlocked;
		// Ids 0 to 2 are playable; id 3 and higher are not.
		IsPlayable = worldId < 3;
	}

	public int WorldId;
	public ArrayList<LevelInformation> Levels = new ArrayList<LevelInformation>();
	public boolean IsUnlocked;
	public boolean IsPlayable;

	// Temporary GuiButton
	public GuiButton tmpWorldButton = null;

	public void AddLevel ( LevelInformation level )
	{
		Levels.add ( level );
	}

	public int GetCountLevel()
	{
		return Levels.size();
	}

	// In % (so between 0 and 100)
	public int GetWorldCompletionPercentage()
	{
		int coeff = 3; // Number of points per level multiplier
		int score = GetAllLevelsTotalScore();

		// Example: 3 levels with a total of 5 gives 5/9*100 = 55.56, plus 0.2 is 55.76, which
		// truncates to 55. With no levels, 0f/0f is NaN, and the int cast yields 0.
		return (int) ( (float) score / ( (float) GetCountLevel() * (float) coeff ) * 100.f + 0.2f );
	}

	// Return a number between (NumberOfLevel * HighestScore) and 0
	public int GetAllLevelsTotalScore()
	{
		int res = 0;
		int level_count = GetCountLevel();

		for ( int i = 0; i < level_count; i ++ )
			res += Levels.get ( i ).ScorePosition;

		return res;
	}

	public int GetCountLevelHavingScoreHigherThanZero()
	{
		int res = 0;
		int level_count = GetCountLevel();

		for ( int i = 0; i < level_count; i ++ )
		{
			if ( Levels.get ( i ).ScorePosition > 0 )
				res ++;
		}

		return res;
	}

	/**
	 * ArrayList.get throws IndexOutOfBoundsException when num is outside 0 to count-1.
	 */
	public LevelInformation GetLevel ( int num )
	{
		return Levels.get ( num );
	}

	public static WorldInformation[] InitWorlds()
	{
		// Init worlds
		WorldInformation[] worlds = { new WorldInformation ( 0, false ), new WorldInformation ( 1, false ),
			new WorldInformation ( 2, false ), new WorldInformation ( 3, false ) };

		// Init world 0
		worlds[0].AddLevel ( new LevelInformation ( worlds[0], 0, null ) );
		worlds[0].AddLevel ( new LevelInformation ( worlds[0], 1, null ) );
		worlds[0].AddLevel ( new LevelInformation ( worlds[0], 2, null ) );

		// Init world 1
		worlds[1].AddLevel ( new LevelInformation ( worlds[1], 0, null ) );
		worlds[1].AddLevel ( new LevelInformation ( worlds[1], 1, null ) );
		worlds[1].AddLevel ( new LevelInformation ( worlds[1], 2, null ) );

		// Init world 2
		worlds[2].AddLevel ( new LevelInformation ( worlds[2], 0, null ) );
		worlds[2].AddLevel ( new LevelInformation ( worlds[2], 1, null ) );
		worlds[2].AddLevel ( new LevelInformation ( worlds[2], 2, null ) );

		// Init world 3
		worlds[3].AddLevel ( new LevelInformation ( worlds[3], 0, null ) );
		worlds[3].AddLevel ( new LevelInformation ( worlds[3], 1, null ) );
		worlds[3].AddLevel ( new LevelInformation ( worlds[3], 2, null ) );

		return worlds;
	}
};
