/*
 * Checks the banner and the full-screen overlays in two ways: through scripted input on the
 * launched activity and through direct calls on its MainMenu. It covers which screens show the
 * banner, when banner time counts and how the refresh delay changes, what the overlay buttons do,
 * and how the wait between overlays grows. Private MainMenu fields are read with Start.Get. The
 * overlay waits are passed by moving the Robolectric system clock forward.
 */
package com.telveza.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telveza.engine.MainMenu;
import com.telveza.start.GLStandIn;
import com.telveza.start.Start;

import java.time.Duration;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

// The banner and the full-screen overlays, through SkyBallActivity and MainMenu as the app joins them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest
{
	private Start device;
	private MainMenu menu;

	@Before
	public void Launch() throws Exception
	{
		device = new Start();
		device.Launch();
		// The same MainMenu the scripted taps drive, so direct calls and input act on one shared
		// state.
		menu = (MainMenu)Start.Get(device.activity, "mMainMenu");
	}

	@Test
	public void BannerOnTheWorldLevelAndPauseScreensForThirtySecondsOfRace() throws Exception
	{
		assertTrue(device.Run("wait 4000\nshow").contains("banner: hidden"));
		assertTrue(device.Run("tap 400 153\nwait 50\nshow").contains("banner: shown"));
		// No banner on the title; it shows on the world and level screens, and by then
		// firstAddLoaded is set.
		assertTrue(device.Run("tap 130 240\nwait 50\nshow").contains("banner: shown"));
		assertTrue(device.activity.firstAddLoaded);
		// In the race the banner stays for the first 29 s, is gone by 31 s, and the pause menu
		// brings it back.
		assertTrue(device.Run("tap 240 240\nwait 1200\ntap 400 441\nwait 29000\nshow").contains("banner: shown"));
		assertTrue(device.Run("wait 2000\nshow").contains("banner: hidden"));
		assertTrue(device.Run("key back\nwait 50\nshow").contains("banner: shown"));
		// Quit: the full-screen overlay on the worlds, and no banner under it
		String quit = device.Run("tap 400 435\nwait 50\nshow");
		assertTrue(quit, quit.startsWith("screen: MAIN_MENU_SCREEN_SELECT_WORLD") && quit.contains("overlay:") && quit.contains("banner: hidden"));
	}

	@Test
	public void OverlayButtonOpensTheMarketPageAndClosesIt() throws Exception
	{
		device.Run("wait 4000");
		// Called directly on the title, so an overlay is up without playing a race.
		menu.CheckAndDisplayIngameAdvertisement();
		String shown = device.Run("show");
		// Either overlay may come first; the expected market id follows from the texture shown.
		String app = shown.contains("texture=ad_othergame") ? AppSettings.appID_AsteroidWars : AppSettings.appID_SkyballFullVersion;
		// The overlay catches every touch: Start under it does nothing
		device.Run("tap 400 153\nwait 50");
		assertEquals(MainMenu.MAIN_MENU_SCREEN_TITLE, menu.idMainMenuScreen);
		String clicked = device.Run("tap 200 400\nwait 50\nshow");
		// The main area of the overlay sends a market VIEW intent for that app and removes the
		// overlay.
		assertTrue(clicked, clicked.contains("intent: android.intent.action.VIEW market://details?id=" + app) && !clicked.contains("overlay:"));
		// The close button, after the waiting time
		ShadowSystemClock.advanceBy(Duration.ofSeconds(200));
		menu.CheckAndDisplayIngameAdvertisement();
		String other = device.Run("show");
		assertTrue(other.contains(app.equals(AppSettings.appID_AsteroidWars) ? "texture=ad_fullversion" : "texture=ad_othergame"));
		String closed = device.Run("tap 550 400\nwait 50\nshow");
		// The close button removes the overlay without sending any intent.
		assertFalse(closed.contains("overlay:") || closed.contains("intent:"));
	}

	@Test
	public void BannerTimeCountsOnlyOnceAnAdHasLoadedAndRefreshesEveryFiveThenThirtySeconds() throws Exception
	{
		GL11 gl = (GL11)GLStandIn.Create();
		device.Run("wait 4000");
		// Cleared so that DisplayAddWithTiming runs as if no ad had loaded yet.
		device.activity.firstAddLoaded = false;
		menu.DisplayAddWithTiming(30000);
		// No frame has run the main thread: the ad has not arrived
		assertEquals(5000, device.activity.adAutoRefreshTimeMilli);
		menu.UpdateScene(gl, 40000);
		assertTrue((Boolean)Start.Get(menu, "showAds"));
		assertEquals(5000, device.activity.adAutoRefreshTimeMilli);
		// One 16 ms frame on the main thread delivers the ad.
		device.Run("wait 16");
		assertTrue(device.activity.firstAddLoaded);
		// Once loaded, a 5 s update moves the refresh to 30 s. Another 25001 ms brings the counted
		// time to 30001 ms, past the 30000 asked for, so the ads hide.
		menu.UpdateScene(gl, 5000);
		assertEquals(30000, device.activity.adAutoRefreshTimeMilli);
		menu.UpdateScene(gl, 25001);
		assertFalse((Boolean)Start.Get(menu, "showAds"));
	}

	@Test
	public void OverlaysTakeTurnsAndTheWaitGrowsByFifteenSecondsUpToTenMinutes() throws Exception
	{
		device.Run("wait 4000");
		menu.CheckAndDisplayIngameAdvertisement();
		Object first = Start.Get(menu, "containerAdvertisement");
		assertNotNull(first);
		menu.CloseAdvertisement();
		// Closing sets the wait to 115 s. At 100 s no overlay shows; at 116 s one does.
		assertEquals(115, Start.Get(menu, "timeToWaitBeforeDisplayingNextAdInSecond"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
		menu.CheckAndDisplayIngameAdvertisement();
		assertNull(Start.Get(menu, "containerAdvertisement"));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
		menu.CheckAndDisplayIngameAdvertisement();
		// The second overlay is a different container from the first, so they take turns.
		assertNotEquals(first, Start.Get(menu, "containerAdvertisement"));
		assertNotNull(Start.Get(menu, "containerAdvertisement"));
		// After 40 more closes the wait reads 600 s, ten minutes.
		for (int i = 0; i < 40; i++)
			menu.CloseAdvertisement();
		assertEquals(600, Start.Get(menu, "timeToWaitBeforeDisplayingNextAdInSecond"));
	}
}
