/*
 * Exercises the menus through scripted input on the launched activity: the splash and title,
 * About, More and Quit, the settings and what they keep across a relaunch, dithering under the
 * display setting, and world and level selection into a race. The score and unlock rules are
 * checked by calling MainMenu directly. Each test starts from a fresh Launch, and two of them call
 * Launch again midway to see what a restart keeps.
 */
package com.telveza.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telveza.engine.MainMenu;
import com.telveza.levels.LevelInformation;
import com.telveza.levels.WorldInformation;
import com.telveza.start.Start;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// The menus, played through SkyBallActivity on an 800x480 screen as the start plays them
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest
{
	private Start device;

	@Before
	public void Launch() throws Exception
	{
		device = new Start();
		device.Launch();
	}

	/**
	 * Read again on every call, because Launch replaces the activity and its MainMenu.
	 */
	private MainMenu Menu() throws Exception
	{
		return (MainMenu)Start.Get(device.activity, "mMainMenu");
	}

	@Test
	public void SplashThenTitleMenu() throws Exception
	{
		// The splash is still up at 3 s. By 4 s the title shows five buttons, each with an event,
		// and no banner.
		assertTrue(device.Run("wait 3000\nshow").startsWith("screen: SPLASH"));
		String title = device.Run("wait 1000\nshow");
		assertTrue(title, title.startsWith("screen: MAIN_MENU_SCREEN_TITLE"));
		for (String b : new String[] { "button_start", "button_settings", "button_about", "button_quit", "button_more" })
			assertTrue(b, title.contains("texture=" + b + " event="));
		assertTrue(title.contains("banner: hidden"));
	}

	@Test
	public void AboutShowsTheCreditsAndBackClosesThem() throws Exception
	{
		String about = device.Run("wait 4000\ntap 400 337\nwait 50\nshow");
		// The About dialog takes its version and app name from AppSettings; cancel closes it.
		assertTrue(about, about.contains("text textVersion \"Version: " + AppSettings.AppVersion + "\""));
		assertTrue(about.contains("text textAppName \"" + AppSettings.AppName + "\""));
		assertFalse(device.Run("cancel\nwait 50\nshow").contains("dialog:"));
	}

	@Test
	public void MoreOpensTheMarketQuitClosesAndBackIsLeftToTheSystem() throws Exception
	{
		// The tap at 712 432 sends a market search intent for the publisher; Back on the title
		// then finishes the activity.
		String more = device.Run("wait 4000\ntap 712 432\nwait 50\nshow");
		assertTrue(more, more.contains("intent: android.intent.action.VIEW market://search?q=pub:"));
		device.Run("key back");
		assertTrue(device.activity.isFinishing());
		// With nothing to handle market links the menu stays
		Launch();
		// With checkActivities(true), starting an intent that no activity resolves throws. The
		// menu stays on the title, so the app survives that failure.
		shadowOf(device.activity.getApplication()).checkActivities(true);
		assertTrue(device.Run("wait 4000\ntap 712 432\nwait 50\nshow").startsWith("screen: MAIN_MENU_SCREEN_TITLE"));
		device.Run("tap 400 432\nwait 50");
		assertTrue(device.activity.isFinishing());
	}

	@Test
	public void SettingsToggleAndOutliveARestart() throws Exception
	{
		device.Run("wait 4000\ntap 400 245\nwait 50\ntap 400 100\nwait 50\ntap 400 200\nwait 50\ntap 400 250\nwait 50");
		for (int i = 0; i < 7; i++)
			device.Run("tap 400 300\nwait 50");
		String settings = device.Run("show");
		assertTrue(settings, settings.contains("\"Music:Off\"") && settings.contains("\"Sound:On\"") && settings.contains("\"Vibrate:Off\""));
		assertTrue(settings.contains("\"Display:Low\"") && settings.contains("\"Motion Axis: -X\""));
		// The slider: Ok stores the value, Back keeps the old one
		device.Run("tap 400 350\nwait 50\nslide seekBar 30\nclick Ok\nwait 50");
		// Sliding to 80 and cancelling keeps the stored 30, which AppSettings holds as 0.3, the
		// slider value over 100.
		device.Run("tap 400 350\nwait 50\nslide seekBar 80\ncancel\nwait 50");
		assertTrue(device.Run("show").contains("\"Sensitivity:30\""));
		assertEquals(0.3f, AppSettings.MotionSensitivity, 1e-6f);
		assertTrue(device.Run("key back\nwait 50\nshow").startsWith("screen: MAIN_MENU_SCREEN_TITLE"));

		// Quit and start again: the settings come from the stored preferences
		device.Run("pause");
		AppSettings.MotionSensitivity = 0.5f;
		AppSettings.Vibrate = true;
		Launch();
		String restarted = device.Run("wait 4000\ntap 400 245\nwait 50\nshow");
		assertTrue(restarted, restarted.contains("\"Music:Off\"") && restarted.contains("\"Vibrate:Off\"") && restarted.contains("\"Sensitivity:30\""));
		assertTrue(restarted.contains("\"Display:Low\"") && restarted.contains("\"Motion Axis: -X\""));
		// Clicks vibrate only when Vibrate is on, and sound only when Sound is on
		assertFalse(restarted.contains("vibrations:"));
		assertTrue(restarted.contains("sounds: click"));
		// After the taps at 400 200 and 400 150, a click vibrates 50 ms; the next tap plays no
		// sound.
		String on = device.Run("tap 400 200\ntap 400 150\nwait 50\nshow");
		assertTrue(on, on.contains("vibrations: 50ms"));
		assertFalse(device.Run("tap 400 300\nwait 50\nshow").contains("sounds:"));
	}

	@Test
	public void DisplaySettingSwitchesDithering() throws Exception
	{
		final List<String> calls = new ArrayList<String>();
		// Records the method name of each one-argument call whose argument equals GL_DITHER, and
		// returns null for every call.
		GL11 gl = (GL11)Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			if (args != null && args.length == 1 && GL11.GL_DITHER == (Integer)args[0])
				calls.add(method.getName());
			return null;
		});
		device.Run("wait 4000\ntap 400 245\nwait 50\ntap 400 250");
		// Each tap on the display row takes effect at the next UpdateScene: the first disables
		// dithering, the second enables it, and these are the only two dither calls.
		Menu().UpdateScene(gl, 16);
		device.Run("tap 400 250");
		Menu().UpdateScene(gl, 16);
		assertEquals(Arrays.asList("glDisable", "glEnable"), calls);
	}

	@Test
	public void WorldsAndLevelsSelectThenStartARace() throws Exception
	{
		String worlds = device.Run("wait 4000\ntap 400 153\nwait 500\nshow");
		// World 0 is selected at scale 1.20 with a star and 0%; the locked world 1 shows a locker
		// at 0.80.
		assertTrue(worlds, worlds.contains("sphere=world1 scale=1.20 +star_yellow +\"0%\" event=ID_SELECT_WORLD(0)"));
		assertTrue(worlds.contains("texture2=level_locker sphere=world2 scale=0.80"));
		assertTrue(worlds.contains("banner: shown"));
		// A locked world is selected, then only clicks
		assertTrue(device.Run("tap 300 240\nwait 1500\ntap 300 240\nwait 50\nshow").contains("sphere=world2 scale=1.20"));
		// World 3 is not in this version: the full-version overlay, closed by Back
		String overlay = device.Run("tap 660 240\nwait 50\ntap 660 240\nwait 50\nshow");
		assertTrue(overlay, overlay.contains("texture=ad_fullversion"));
		assertFalse(device.Run("key back\nwait 50\nshow").contains("overlay:"));
		// World 0 opens its levels, the first level without a score selected
		String levels = device.Run("tap 130 240\nwait 50\ntap 130 240\nwait 500\nshow");
		assertTrue(levels, levels.startsWith("screen: MAIN_MENU_SCREEN_SELECT_LEVEL_FROM_WORLD"));
		assertTrue(levels.contains("sphere=opponent1 scale=1.20 +star_empty +star_empty +star_empty event=ID_SELECT_LEVEL(0)"));
		assertTrue(device.Run("tap 400 240\nwait 1500\nshow").contains("sphere=opponent2 scale=1.20"));
		// A second tap starts the race after a one-second fade, with the tutorial first
		device.Run("tap 400 240\nwait 500");
		// 500 ms into the fade there is no game yet. By 1.1 s the game exists, and the tutorial
		// shows with only a right arrow.
		assertNull(Menu().game);
		String race = device.Run("wait 600\nshow");
		assertNotNull(Menu().game);
		assertTrue(race, race.contains(" tutorial") && race.contains("texture=arrow_right"));
		assertFalse(race.contains("texture=arrow_left"));
		// The right arrow opens page 2, which has only a left arrow. Back closes the tutorial.
		String page2 = device.Run("tap 597 441\nwait 50\nshow");
		assertTrue(page2, page2.contains("\"to accelerate\"") && page2.contains("texture=arrow_left") && !page2.contains("texture=arrow_right"));
		assertFalse(device.Run("key back\nwait 50\nshow").contains(" tutorial"));
	}

	@Test
	public void ScoresNeverDropAndAllButOneWonLevelUnlockTheNextWorld() throws Exception
	{
		MainMenu menu = Menu();
		WorldInformation[] worlds = (WorldInformation[])Start.Get(menu, "WorldInfo");
		LevelInformation level = worlds[0].GetLevel(0);
		// A 1 after a 3 leaves 3: ScorePosition keeps the larger value.
		menu.SetScorePositionForLevel(level, 3);
		menu.SetScorePositionForLevel(level, 1);
		assertEquals(3, level.ScorePosition);
		assertFalse(worlds[1].IsUnlocked);
		// With level 0 of world 0 already scored, scoring level 1 unlocks world 1 while level 2 is
		// still unscored.
		menu.SetScorePositionForLevel(worlds[0].GetLevel(1), 1);
		assertTrue(worlds[1].IsUnlocked);
		// A locked world keeps no score
		menu.SetScorePositionForLevel(worlds[2].GetLevel(0), 2);
		assertEquals(0, worlds[2].GetLevel(0).ScorePosition);
		// The next level runs on into the next world, but not into the one that is not playable
		assertEquals(worlds[0].GetLevel(1), menu.GetNextLevel(level));
		assertEquals(worlds[1].GetLevel(0), menu.GetNextLevel(worlds[0].GetLevel(2)));
		assertNull(menu.GetNextLevel(worlds[2].GetLevel(2)));
	}
}
