package com.telveza.framework;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.telveza.ads.AdBannerView;
import com.telveza.engine.MainMenu;
import com.telveza.sound.SoundPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import jp.ne.elvavio.sdk.Elvavio;

// The application's activity: an OpenGL view driven by MainMenu, the banner over it, the accelerometer, the vibrator
public class SkyBallActivity extends FragmentActivity implements GLSurfaceView.Renderer, SensorEventListener 
{
	// Accelerometer values, read by the game
	public static boolean mMotionSensorSupported = false;
	public static float mSensorOrientationAxisX = 0.f;
	public static float mSensorOrientationAxisY = 0.f;
	public static float mSensorOrientationAxisZ = 0.f;

	// Banner advertisement
	public long adAutoRefreshTimeMilli = 0;					// Time left before the next ad request
	public boolean firstAddLoaded = false;					// True once an ad has been received
	private AdBannerView mAdView = null;

	private MainMenu mMainMenu = null;
	private GLSurfaceView mGLView = null;
	private SensorManager mSensorManager = null;
	private Sensor mAccelerometer = null;
	private long mLastFrameTime = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The GL view fills the screen, the banner lies over its top
		FrameLayout layout = new FrameLayout(this);
		mGLView = new GLSurfaceView(this);
		layout.addView(mGLView);
		mAdView = new AdBannerView(this);
		mAdView.setVisibility(View.GONE);
		mAdView.setAdListener(new AdBannerView.AdListener() {
			public void onAdLoaded() {
				firstAddLoaded = true;
			}
		});
		layout.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMotionSensorSupported = (mAccelerometer != null);

		// The menu loads the settings and asks for the banner: the views must exist before it
		SoundPlayer.LoadSounds(this);
		mMainMenu = new MainMenu(this);
		mGLView.setRenderer(this);
		setContentView(layout);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		synchronized (mMainMenu)
		{
			mMainMenu.OnPause();
			mMainMenu.SavePreferences();
		}
		mGLView.onPause();
		if (mAccelerometer != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
		synchronized (mMainMenu)
		{
			mMainMenu.OnResumeActivity();
		}
		if (mAccelerometer != null)
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		synchronized (mMainMenu)
		{
			mMainMenu.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		synchronized (mMainMenu)
		{
			if (mMainMenu.onKeyDown(keyCode, event))
				return true;
		}
		// Not consumed: left to the system
		return super.onKeyDown(keyCode, event);
	}

	// Renderer: the surface is given to the main menu, which updates and draws the scene each frame
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		synchronized (mMainMenu)
		{
			mMainMenu.onSurfaceCreated((GL11)gl, config);
		}
		mLastFrameTime = 0;
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		synchronized (mMainMenu)
		{
			mMainMenu.onSurfaceChanged((GL11)gl, w, h);
		}
	}

	public void onDrawFrame(GL10 gl)
	{
		long time = SystemClock.uptimeMillis();
		long elapsed = (mLastFrameTime == 0) ? 0 : time - mLastFrameTime;
		mLastFrameTime = time;
		synchronized (mMainMenu)
		{
			mMainMenu.UpdateScene((GL11)gl, elapsed);
			mMainMenu.DrawFrame((GL11)gl);
		}
	}

	// Accelerometer
	public void onSensorChanged(SensorEvent event)
	{
		mSensorOrientationAxisX = event.values[0];
		mSensorOrientationAxisY = event.values[1];
		mSensorOrientationAxisZ = event.values[2];
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	// Vibrate the device (if allowed in the settings)
	public void Vibrate(long milliseconds)
	{
		if (AppSettings.Vibrate)
		{
			Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(milliseconds);
		}
	}

	// Ask for a new ad and show the banner
	public void SendAdRequestAndShowAdView()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				mAdView.setVisibility(View.VISIBLE);
				mAdView.loadAd();
			}
		});
	}

	public void HideAdView()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				mAdView.setVisibility(View.GONE);
			}
		});
	}

	// Activate the coupon SDK, off the UI thread (it loads its key from the coupon service)
	public void InitElvaVio()
	{
		new Thread(new Runnable() {
			public void run() {
				try
				{
					// Development mode: the SDK talks to the test coupon service
					Elvavio.init(SkyBallActivity.this, AppSettings.ElvaVioCompanyID, AppSettings.ElvaVioAppID, false, "landscape", 10);
					AppSettings.ElvaVioCompatibleWithTheDevice = true;
					Elvavio.activate(SkyBallActivity.this, AppSettings.ElvaVioCompanyID, AppSettings.ElvaVioAppID, false, "landscape");
				}
				catch (Elvavio.InitException e)
				{
					// No key from the coupon service: no coupon on this device
				}
				AppSettings.ElvaVioInitializationCompleted = true;
			}
		}).start();
	}
}
