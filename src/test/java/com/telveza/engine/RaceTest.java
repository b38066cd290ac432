/*
 * Plays a race end to end through scripted device input and checks it two ways: through the text
 * that Start.Run returns, and through the Game read by reflection from the activity's MainMenu.
 * Every test starts from the same launch and menu taps in StartRace. Each test then feeds Run more
 * scripts of waits, presses, tilts, taps and keys. Game() is read again after every step because
 * the menu can drop its game, as the quit cases show by expecting null. Loops poll the status in
 * 100 ms waits with a fixed cap, so a race that never ends fails an assertion instead of hanging.
 */
package com.telveza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telveza.framework.AppSettings;
import com.telveza.start.Start;

import jp.ne.elvavio.sdk.Elvavio;
import jp.ne.elvavio.stub.CouponService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The race, played through SkyBallActivity as the start plays it: world 0, level 0
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest
{
	/**
	 * Built and launched again before each test, so every test begins just after Play on the
	 * tutorial, with the countdown still ahead.
	 */
	private Start device;

	@Before
	public void StartRace() throws Exception
	{
		device = new Start();
		device.Launch();
		// Title, world 0, level 0 (selected: a second tap starts it), then Play on the tutorial
		device.Run("wait 4000\ntap 400 153\nwait 50\ntap 130 240\nwait 50\ntap 240 240\nwait 1200\ntap 400 441\nwait 50\nshow");
	}

	/**
	 * Reads the private mMainMenu field of the current activity on every call and returns its
	 * game, which is null once the race has been quit.
	 */
	private Game Game() throws Exception
	{
		return ((MainMenu)Start.Get(device.activity, "mMainMenu")).game;
	}

	@Test
	public void CountdownThenSpeedUpAndSlowDown() throws Exception
	{
		String start = device.Run("wait 1000\nshow");
		assertTrue(start, start.contains("text=\"SoundTrack:") && start.contains("text=\"Artist:") && start.contains("music: music"));
		// At 3.3 s after Play the game is still waiting, with two 50 ms countdown vibrations; by
		// 3.5 s it is in the race. This is why the other tests wait 3500 ms or more before
		// steering.
		String beeps = device.Run("wait 2300\nshow");
		assertTrue(beeps, beeps.contains("status=GAME_STATUS_WAITING_TO_START") && beeps.contains("vibrations: 50ms 50ms \n"));
		String race = device.Run("wait 200\nshow");
		assertTrue(race, race.contains("status=GAME_STATUS_INGAME") && race.contains("sounds: beep") && race.contains("vibrations: 50ms"));
		// Twelve spheres are ranked, matching the "/12" of the final position text, so the
		// player's ball is one of them.
		assertEquals(12, Game().mListSphereSortedByPosition.length);
		// Holding the right half of the 800-wide screen for 6 s brings the speed to 90 within 0.5.
		// One second on the left half then brings it under 70.
		device.Run("press 700 240\nwait 6000");
		assertEquals(90.f, Game().mMovingEntity.mEntitySpeed, 0.5f);
		device.Run("release\npress 100 240\nwait 1000\nrelease");
		assertTrue(Game().mMovingEntity.mEntitySpeed < 70.f);
	}

	@Test
	public void FallingOffCostsALifeAndWithNoneLeftLoses() throws Exception
	{
		// Tilting on the first axis after the countdown sends the ball off the track. The loop
		// allows up to 20 s of game time (200 x 100 ms) for the status to leave INGAME.
		device.Run("wait 3600\ntilt 2 0 0");
		for (int i = 0; i < 200 && Game().mGameStatus == Game.GAME_STATUS_INGAME; i++)
			device.Run("wait 100");
		assertEquals(Game.GAME_STATUS_LOSINGLIFE_TRANSITION, Game().mGameStatus);
		// LifeLeft still reads 3 during the losing-life transition; once the ball is back, the
		// shown text says lives=2.
		assertEquals(3, Game().LifeLeft);
		String back = device.Run("tilt 0 0 0\nwait 2000\nshow");
		assertTrue(back, back.contains("status=GAME_STATUS_INGAME") && back.contains("lives=2") && !back.contains("falling"));
		// The delta is the half width, so the assertion holds only when the ball is put back
		// inside the track edges.
		assertEquals(0.f, Game().mMovingEntity.mTrackPosition.m_transversalPositionFactor, Game().mMovingEntity.mTrackPosition.m_trackTransversalLength);
		// The last life
		Game().LifeLeft = 0;
		// With LifeLeft forced to 0, the next fall ends the race. The trailing space in "GAMEOVER
		// " keeps GAME_STATUS_GAMEOVER_TRANSITION from matching.
		device.Run("tilt 2 0 0");
		for (int i = 0; i < 200 && Game().mGameStatus == Game.GAME_STATUS_INGAME; i++)
			device.Run("wait 100");
		String lost = device.Run("tilt 0 0 0\nwait 3000\nshow");
		assertTrue(lost, lost.contains("status=GAME_STATUS_GAMEOVER ") && lost.contains("text=\"Level failed!\"") && !lost.contains("Position:"));
	}

	@Test
	public void HoldingTheRightHalfWinsThreeLapsAndStoresTheStars() throws Exception
	{
		device.Run("wait 3500\npress 700 240");
		int lifeAfterLap = -1;
		// Accelerates for up to 90 s of game time. LifeLeft is sampled the first time currentLap
		// reads 1, just after the first lap.
		for (int i = 0; i < 900 && Game().mGameStatus == Game.GAME_STATUS_INGAME; i++)
		{
			device.Run("wait 100");
			if (Game().currentLap == 1 && lifeAfterLap < 0)
				lifeAfterLap = Game().LifeLeft;
		}
		// A lap gives a life back
		assertEquals(4, lifeAfterLap);
		String won = device.Run("release\nwait 3000\nshow");
		assertTrue(won, won.contains("status=GAME_STATUS_GAMEOVER ") && won.contains("text=\"Level completed!\""));
		// Only positions 1 to 3 win. Stars shown equal 4 minus the position, e.g. second place
		// gives 2. They are counted by splitting on the texture name with limit -1, which keeps
		// the trailing empty part so a match at the very end still counts.
		int position = Game().GetEntityPosition();
		assertTrue(position <= 3);
		assertEquals(4 - position, won.split("texture=star_yellow", -1).length - 1);
		// The overlay first, then Quit to the worlds; the level shows its stars, after a restart too
		device.Run("key back\nwait 50\ntap 300 375\nwait 50\ntap 130 240\nwait 50");
		assertNull(Game());
		// The activity is paused before the new Launch, as at a real restart. The level sphere
		// then carries 4 - position "+star_yellow" marks read back from the relaunched menus.
		device.Run("pause");
		device.Launch();
		String levels = device.Run("wait 4000\ntap 400 153\nwait 50\ntap 130 240\nwait 50\nshow");
		assertTrue(levels, levels.contains("sphere=opponent1 scale=0.80" + " +star_yellow".repeat(4 - position)));
	}

	/**
	 * Accelerates from just after the countdown until the race leaves INGAME or 90 s of game time
	 * pass, then releases. Callers check the resulting state themselves.
	 */
	private void Win() throws Exception
	{
		device.Run("wait 3500\npress 700 240");
		for (int i = 0; i < 900 && Game().mGameStatus == Game.GAME_STATUS_INGAME; i++)
			device.Run("wait 100");
		device.Run("release");
	}

	@Test
	public void TheFirstWinActivatesTheCouponsAndTheNextOneOffersOne() throws Exception
	{
		// As at the process's start
		AppSettings.ElvaVioInitializationCompleted = false;
		// The finally block stops the service and resets both AppSettings statics, because static
		// fields would otherwise carry over into later tests in the same JVM.
		CouponService.start();
		try
		{
			Win();
			// Initialization completes outside the device clock, so each round sleeps 100 ms of
			// real time and runs a 16 ms frame, up to 100 times. It stops once the flag is set and
			// at least one image is counted.
			for (int i = 0; i < 100 && !(AppSettings.ElvaVioInitializationCompleted && Elvavio.countImages() > 0); i++)
			{
				Thread.sleep(100);
				device.Run("wait 16");
			}
			assertTrue(AppSettings.ElvaVioCompatibleWithTheDevice);
			// The overlay came with the first win; Retry and win again
			device.Run("wait 3000\nkey back\nwait 50\ntap 500 375\nwait 50");
			Win();
			// 3.7 s after the second win no dialog is up yet. 200 ms later, the coupon image and
			// send button show with no overlay.
			assertFalse(device.Run("wait 3700\nshow").contains("dialog:"));
			String offered = device.Run("wait 200\nshow");
			assertTrue(offered, offered.contains("image elvavio_coupon_image") && offered.contains("button elvavio_send") && !offered.contains("overlay:"));
		}
		finally
		{
			CouponService.stop();
			AppSettings.ElvaVioInitializationCompleted = false;
			AppSettings.ElvaVioCompatibleWithTheDevice = false;
		}
	}

	@Test
	public void NeverSpeedingUpFinishesTooFarBack() throws Exception
	{
		// With no input the player never accelerates. The loop allows up to 300 s of game time and
		// relies on the status constants being ordered, so any value from GAMEOVER_TRANSITION up
		// stops it.
		for (int i = 0; i < 3000 && (Game().mGameStatus < Game.GAME_STATUS_GAMEOVER_TRANSITION); i++)
			device.Run("wait 100");
		String lost = device.Run("wait 3000\nshow");
		assertTrue(lost, lost.contains("text=\"Position:" + Game().GetEntityPosition() + "/12\"") && lost.contains("text=\"Level failed!\""));
		assertTrue(Game().GetEntityPosition() > 3);
		// Retry starts again
		device.Run("key back\nwait 50\ntap 500 375\nwait 50");
		// Retry returns to the countdown state, not straight into the race.
		assertEquals(Game.GAME_STATUS_WAITING_TO_START, Game().mGameStatus);
	}

	@Test
	public void PauseMenuResumesRetriesHelpsSetsAndQuits() throws Exception
	{
		// Five seconds in, past the countdown, so the race clock is running when Back pauses it.
		device.Run("wait 5000");
		String paused = device.Run("key back\nwait 50\nshow");
		assertTrue(paused, paused.contains("texture=button_resume") && paused.contains("music: music") && paused.contains("PAUSED"));
		int time = Game().TimingInGame;
		// TimingInGame stays frozen for a second while paused, then grows after the tap at 400 100
		// resumes the race.
		device.Run("wait 1000");
		assertEquals(time, Game().TimingInGame);
		device.Run("tap 400 100\nwait 1000");
		assertTrue(Game().TimingInGame > time);
		// Settings, and Back to the pause menu
		String settings = device.Run("key back\nwait 50\ntap 400 351\nwait 50\nshow");
		assertTrue(settings, settings.startsWith("screen: GAME_MENU_INGAME_SETTINGS"));
		assertTrue(device.Run("key back\nwait 50\nshow").contains("texture=button_resume"));
		// Help shows the tutorial
		assertTrue(device.Run("tap 400 267\nwait 50\nshow").contains(" tutorial"));
		device.Run("key back\nwait 1000");
		// Retry, then the activity's pause pauses the race too
		device.Run("key back\nwait 50\ntap 400 184\nwait 50");
		// Retry resets the race clock to 0.
		assertEquals(0, Game().TimingInGame);
		// An activity pause and resume comes back to the pause menu, not to a running race.
		device.Run("pause\nresume\nwait 50");
		assertTrue(device.Run("show").contains("texture=button_resume"));
		String worlds = device.Run("tap 400 435\nwait 50\nshow");
		// Quit leads to world selection with no music, and the menu drops its game.
		assertTrue(worlds, worlds.startsWith("screen: MAIN_MENU_SCREEN_SELECT_WORLD") && !worlds.contains("music:"));
		assertNull(Game());
	}
}
