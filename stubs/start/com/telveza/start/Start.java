package com.telveza.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telveza.engine.Game;
import com.telveza.engine.MainMenu;
import com.telveza.framework.SkyBallActivity;
import com.telveza.gui.GuiButton;
import com.telveza.gui.GuiContainer;
import com.telveza.gui.GuiElement;
import com.telveza.texture.Texture;
import com.telveza.utils.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import jp.ne.elvavio.stub.CouponService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: stands in for the device that hosts the game. It runs SkyBallActivity under
 * Robolectric, drives the activity's own GL renderer with the GL11 stand-in (GLStandIn: surface
 * created, changed to 800x480, one frame each 16 ms of the clock), starts the coupon service
 * stand-in, and plays a script of commands, one a line, from a file or standard input:
 * wait MS, tap X Y, press X Y, move X Y, release, key back|menu, tilt X Y Z, click ID,
 * type ID TEXT, slide ID N, cancel, pause, resume, restart, show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	private ActivityController<SkyBallActivity> controller;
	public SkyBallActivity activity;
	private GLSurfaceView.Renderer renderer;
	private final GL10 gl = GLStandIn.Create();
	private final StringBuilder vibrations = new StringBuilder();
	private int toastsShown = 0;
	private float touchX, touchY;
	private long lastFrameTime = 0;

	public static void main(String[] args)
	{
		if (args.length > 0)
			System.setProperty("start.script", args[0]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void Run() throws Exception
	{
		String script = System.getProperty("start.script");
		if (script == null)
			return;	// Run by main() only
		BufferedReader in = new BufferedReader(script.equals("-") ? new InputStreamReader(System.in) : new FileReader(script));
		CouponService.start();
		Launch();
		try
		{
			for (String line; (line = in.readLine()) != null; )
				System.out.print(Run(line));
		}
		finally
		{
			CouponService.stop();
		}
	}

	// The device: media that plays, an accelerometer, then the activity and its renderer
	public void Launch() throws Exception
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		SensorManager sensorManager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
			shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(SkyBallActivity.class).setup();
		activity = controller.get();
		GLSurfaceView view = Find(activity.getWindow().getDecorView(), GLSurfaceView.class);
		renderer = (GLSurfaceView.Renderer)Get(view, "mRenderer");
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 800, 480);
	}

	// Run the commands, one a line; returns what show printed
	public String Run(String commands) throws Exception
	{
		StringBuilder out = new StringBuilder();
		for (String line : commands.split("\n"))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (System.getProperty("start.script") != null)
				out.append("> ").append(line).append('\n');
			out.append(Execute(line.split("\\s+", 3)));
		}
		return out.toString();
	}

	private String Execute(String[] c) throws Exception
	{
		String shown = "";
		SensorManager sensorManager = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		switch (c[0])
		{
		case "wait":
			for (int t = Integer.parseInt(c[1]); t > 0; t -= 16)
				Frame();
			break;
		case "tap":
			Touch(MotionEvent.ACTION_DOWN, c);
			Touch(MotionEvent.ACTION_UP, c);
			break;
		case "press":
			Touch(MotionEvent.ACTION_DOWN, c);
			break;
		case "move":
			Touch(MotionEvent.ACTION_MOVE, c);
			break;
		case "release":
			Touch(MotionEvent.ACTION_UP, null);
			break;
		case "key":
			int code = c[1].equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
			Dialog dialog = ShownDialog();
			if (dialog != null)
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			else
			{
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			break;
		case "tilt":
			String[] v = (c[1] + " " + c[2]).split("\\s+");
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			float[] values = { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]) };
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
			break;
		case "click":
			DialogView(c[1]).performClick();
			break;
		case "type":
			((TextView)DialogView(c[1])).setText(c.length > 2 ? c[2] : "");
			break;
		case "slide":
			SeekBar bar = (SeekBar)DialogView(c[1]);
			bar.setProgress(Integer.parseInt(c[2]));
			break;
		case "cancel":
			ShownDialog().onBackPressed();
			break;
		case "pause":
			controller.pause();
			break;
		case "resume":
			controller.resume();
			break;
		case "restart":
			controller.pause().stop().destroy();
			Launch();
			break;
		case "show":
			shown = Show();
			break;
		default:
			shown = "unknown command: " + c[0] + "\n";
		}
		shadowOf(Looper.getMainLooper()).idle();
		NoteVibration();
		return shown;
	}

	// One frame: 16 ms of the clock, the posted work, then the renderer's frame. Run from a script,
	// frames keep to real time too, as on a device, so that the work of other threads keeps pace.
	private void Frame() throws InterruptedException
	{
		if (System.getProperty("start.script") != null)
		{
			long sleep = lastFrameTime + 16 - System.currentTimeMillis();
			if (sleep > 0)
				Thread.sleep(sleep);
			lastFrameTime = System.currentTimeMillis();
		}
		shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
		if (!activity.isFinishing())
			renderer.onDrawFrame(gl);
		NoteVibration();
	}

	private void Touch(int action, String[] c)
	{
		if (c != null)
		{
			touchX = Float.parseFloat(c[1]);
			touchY = Float.parseFloat(c[2]);
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, touchX, touchY, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	// The vibrator keeps only its last vibration: note it and stop it, so the next one shows
	private void NoteVibration()
	{
		Vibrator vibrator = (Vibrator)RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		ShadowVibrator shadow = shadowOf(vibrator);
		if (shadow.isVibrating())
		{
			vibrations.append(shadow.getMilliseconds()).append("ms ");
			vibrator.cancel();
		}
	}

	private Dialog ShownDialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing()) ? d : null;
	}

	private View DialogView(String idName)
	{
		Dialog d = ShownDialog();
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		if (id == 0)
			id = activity.getResources().getIdentifier(idName, "id", "android");
		View view = (d == null || id == 0) ? null : d.findViewById(id);
		if (view == null)
			throw new IllegalStateException("no view " + idName + " on a shown dialog");
		return view;
	}

	private String Show() throws Exception
	{
		MainMenu menu = (MainMenu)Get(activity, "mMainMenu");
		Game game = menu.game;
		StringBuilder out = new StringBuilder();
		GuiContainer ad = (GuiContainer)Get(menu, "containerAdvertisement");
		if ((Boolean)Get(menu, "mDisplaySplashScreen"))
		{
			out.append("screen: SPLASH\n");
			Print(out, (GuiContainer)Get(menu, "containerSplashScreen"), "  ");
		}
		else
		{
			out.append("screen: ").append(ConstantName(MainMenu.class, "MAIN_MENU_SCREEN_|GAME_MENU_", menu.idMainMenuScreen))
				.append(activity.isFinishing() ? " (activity finished)" : "").append('\n');
			if ((Boolean)Get(menu, "displayGuiButtons"))
				Print(out, (GuiContainer)Get(menu, "containerToDisplay"), "  ");
		}
		if (ad != null)
		{
			out.append("overlay:\n");
			Print(out, ad, "  ");
		}
		if (game != null)
		{
			out.append("race: status=").append(ConstantName(Game.class, "GAME_STATUS_", game.mGameStatus))
				.append(" lap=").append(game.currentLap + 1).append('/').append(game.maxLap)
				.append(" lives=").append(game.LifeLeft)
				.append(" position=").append(game.GetEntityPosition()).append("/12")
				.append(" time=").append(Utils.FormatTimeToString_MinSec(game.TimingInGame))
				.append(String.format(" speed=%.1f distance=%.2f", game.mMovingEntity.mEntitySpeed, game.mMovingEntity.mTotalDistanceTravelledOnTheTrack))
				.append(game.mMovingEntity.mAction == 1 ? " falling" : "")
				.append(menu.instructionsDisplayed ? " tutorial" : "").append('\n');
			if (game.mInGameLabelContainer.isDisplayed)
				Print(out, game.mInGameLabelContainer, "  label ");
		}
		View banner = Find(activity.getWindow().getDecorView(), com.telveza.ads.AdBannerView.class);
		out.append("banner: ").append(banner.getVisibility() == View.VISIBLE ? "shown \"" + ((TextView)banner).getText() + "\"" : "hidden").append('\n');
		Dialog dialog = ShownDialog();
		if (dialog != null)
		{
			out.append("dialog:\n");
			PrintViews(out, dialog.getWindow().getDecorView());
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsShown < toasts.size(); toastsShown++)
			out.append("toast: ").append(Get(shadowOf(toasts.get(toastsShown)), "text")).append('\n');
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			out.append("intent: ").append(i.getAction() != null ? i.getAction() + " " : "").append(i.getData() != null ? i.getData() : i.getComponent().getShortClassName()).append('\n');
		if (vibrations.length() > 0)
			out.append("vibrations: ").append(vibrations).append('\n');
		vibrations.setLength(0);
		out.append(SoundState());
		return out.toString();
	}

	// The sound effects played since the last show, and the music
	private String SoundState() throws Exception
	{
		StringBuilder out = new StringBuilder();
		android.media.SoundPool pool = (android.media.SoundPool)StaticOf(com.telveza.sound.SoundPlayer.class, android.media.SoundPool.class);
		if (pool != null)
		{
			String played = "";
			for (Field f : com.telveza.framework.R.raw.class.getFields())
				if (shadowOf(pool).wasResourcePlayed(f.getInt(null)))
					played += f.getName() + " ";
			shadowOf(pool).clearPlayed();
			if (!played.isEmpty())
				out.append("sounds: ").append(played).append('\n');
		}
		android.media.MediaPlayer music = (android.media.MediaPlayer)StaticOf(com.telveza.sound.SoundPlayer.class, android.media.MediaPlayer.class);
		MainMenu menu = (MainMenu)Get(activity, "mMainMenu");
		if (music != null && menu.game != null && menu.game.soundTrackPlayed != null)
			out.append("music: ").append(activity.getResources().getResourceEntryName(menu.game.soundTrackPlayed.ID)).append(' ').append(shadowOf(music).getState()).append('\n');
		else if (music != null)
			out.append("music: ").append(shadowOf(music).getState()).append('\n');
		return out.toString();
	}

	private void Print(StringBuilder out, GuiContainer container, String indent)
	{
		if (container.texture != null)
			out.append(indent).append("panel ").append(Rect(container)).append(" texture=").append(TextureName(container.texture)).append('\n');
		for (GuiElement e : container.Elements)
		{
			if (!e.isDisplayed)
				continue;
			if (e instanceof GuiContainer)
				Print(out, (GuiContainer)e, indent);
			else if (e instanceof GuiButton)
			{
				GuiButton b = (GuiButton)e;
				out.append(indent).append(b.type == GuiButton.TYPE_CLICKABLE ? "button " : "label ").append(Rect(b));
				if (b.buttonText != null)
					out.append(" text=\"").append(new String(b.buttonText).trim()).append('"');
				if (b.texture != null)
					out.append(" texture=").append(TextureName(b.texture));
				if (b.texture2 != null)
					out.append(" texture2=").append(TextureName(b.texture2));
				if (b.sphereTexture != null && b.drawSphere)
					out.append(" sphere=").append(TextureName(b.sphereTexture));
				if (b.displayScaleFactor != 1.f)
					out.append(String.format(" scale=%.2f", b.displayScaleFactor));
				for (int i = 0; i < b.GetCountButtonComplement(); i++)
				{
					GuiButton x = b.GetButtonComplement(i).button;
					if (x.isDisplayed)
						out.append(" +").append(x.buttonText != null ? "\"" + new String(x.buttonText).trim() + "\"" : "").append(x.texture != null ? TextureName(x.texture) : "");
				}
				if (b.event != null)
					out.append(" event=").append(ConstantName(MainMenu.class, "ID_", b.event.Id)).append('(').append(b.event.Num).append(')');
				out.append('\n');
			}
		}
	}

	private static String Rect(GuiElement e)
	{
		return String.format("[%d,%d %dx%d]", Math.round(e.elementPosition.X), Math.round(e.elementPosition.Y),
				Math.round(e.elementPosition.Width), Math.round(e.elementPosition.Height));
	}

	private String TextureName(Texture t)
	{
		return activity.getResources().getResourceEntryName(t.mTextureRawResourcesId);
	}

	private void PrintViews(StringBuilder out, View v)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		if (v instanceof android.widget.ImageButton)
			out.append("  button ").append(id).append(" \"").append(v.getContentDescription()).append("\"\n");
		else if (v instanceof Button)
			out.append("  button ").append(id).append(" \"").append(((TextView)v).getText()).append("\"\n");
		else if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			out.append("  text ").append(id).append(" \"").append(((TextView)v).getText()).append("\"\n");
		else if (v instanceof SeekBar)
			out.append("  slider ").append(id).append(' ').append(((SeekBar)v).getProgress()).append('\n');
		else if (v instanceof ImageView && ((ImageView)v).getDrawable() != null)
			out.append("  image ").append(id).append(' ').append(((ImageView)v).getDrawable().getIntrinsicWidth()).append('x').append(((ImageView)v).getDrawable().getIntrinsicHeight()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				PrintViews(out, ((ViewGroup)v).getChildAt(i));
	}

	private static String ConstantName(Class<?> c, String prefixes, int value)
	{
		for (Field f : c.getFields())
			try
			{
				if (f.getType() == int.class && f.getName().matches("(" + prefixes + ").*") && f.getInt(null) == value)
					return f.getName();
			}
			catch (IllegalAccessException e)
			{
			}
		return String.valueOf(value);
	}

	private static <T> T Find(View v, Class<T> type)
	{
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				T found = Find(((ViewGroup)v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	public static Object Get(Object o, String name) throws Exception
	{
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	private static Object StaticOf(Class<?> c, Class<?> type) throws Exception
	{
		for (Field f : c.getDeclaredFields())
			if (f.getType() == type && java.lang.reflect.Modifier.isStatic(f.getModifiers()))
			{
				f.setAccessible(true);
				return f.get(null);
			}
		return null;
	}
}
